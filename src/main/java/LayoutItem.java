/**
 * A UI layout node that measures and draws one piece of content at the painter's current
 * translation, with an optional label from labelIndex above it. kind picks the layout rule, and
 * contentType says what content holds: 1 a nested item, 2 an image, 3 a text id, 4 a literal
 * string, 5 an item array picked by childIndex, 6 an int[] of text ids picked by childIndex. Kind
 * 6 holds a Sprite, and kind 9 holds a row of items. measureHeight, getWidth and paint branch on
 * the same cases, so measured sizes follow what is drawn.
 */
public final class LayoutItem {
   short hitTop;
   byte alignment;
   short hitHeight;
   byte font;
   short hitLeft;
   byte weight;
   short hitWidth;
   byte focusFont;
   /**
    * Picks the entry shown when contentType is 5 or 6.
    */
   short childIndex;
   byte minValue;
   String[] texts;
   private boolean selectable;
   public short offsetX;
   short offsetY;
   byte valueStep;
   final byte kind;
   /**
    * The text index for contentType 3; kind 10 reads it as a fixed height in pixels instead.
    */
   int textId;
   byte contentType;
   /**
    * -1 means no label. Indices at or past texts.length read GameCanvas.texts at labelIndex minus
    * texts.length.
    */
   short labelIndex;
   Object content;

   public LayoutItem(int kind, int textId) {
      texts = GameCanvas.texts;
      selectable = true;
      offsetX = 0;
      offsetY = 0;
      valueStep = 0;
      this.kind = (byte)kind;
      this.textId = textId;
      contentType = 3;
      labelIndex = -1;
      initFont(kind);
   }

   /**
    * The kind argument is not used; the item becomes kind 0 with contentType 2.
    */
   public LayoutItem(int kind, GlyphEntry image) {
      texts = GameCanvas.texts;
      selectable = true;
      offsetX = 0;
      offsetY = 0;
      valueStep = 0;
      this.kind = 0;
      content = image;
      contentType = 2;
      labelIndex = -1;
      initFont(0);
   }

   public LayoutItem(int kind, String text) {
      texts = GameCanvas.texts;
      selectable = true;
      offsetX = 0;
      offsetY = 0;
      valueStep = 0;
      this.kind = (byte)kind;
      content = text;
      contentType = 4;
      labelIndex = -1;
      initFont(kind);
   }

   /**
    * The kind argument is not used; options holds text ids, and childIndex picks the one drawn.
    */
   public LayoutItem(int kind, int[] options) {
      texts = GameCanvas.texts;
      selectable = true;
      offsetX = 0;
      offsetY = 0;
      valueStep = 0;
      this.kind = 0;
      content = options;
      contentType = 6;
      labelIndex = -1;
      initFont(0);
   }

   /**
    * Kinds 0 and 3 use font 0; every other kind, 6 included, gets font 2.
    */
   private void initFont(int kind) {
      switch(kind) {
      case 0:
      case 3:
         font = 0;
         break;
      case 6:
         font = 2;
         break;
      default:
         font = 2;
      }

   }

   /**
    * Returns the pixel height as the label's share plus the content's share for the kind. Kinds
    * with no case below, such as 2, give only the label height.
    */
   public final int measureHeight() {
      int height = 0;
      if (labelIndex != -1) {
         // A label adds font 0's BitmapFont.getLineHeight value plus 10.
         height = BitmapFont.getLineHeight(0) + 10;
      }

      switch(kind) {
      case 0:
      case 1:
      case 3:
         // An unselectable kind 3 item takes no space at all, its label included.
         if (kind == 3 && !isSelectable()) {
            height = 0;
         } else if (contentType == 1) {
            height += ((LayoutItem)content).measureHeight();
         } else if (contentType == 5) {
            height += ((LayoutItem[])content)[childIndex].measureHeight();
         } else if (contentType == 2) {
            // An image replaces the label height rather than adding to it, and gets 3 pixels of
            // padding.
            height = ((GlyphEntry)content).image.getHeight() + 3;
         } else {
            // Fonts 0 and 1 get a quarter of extra line spacing, so a line height of 8 gives 10.
            height = height + (this.font != 0 && this.font != 1 ? BitmapFont.getLineHeight(this.font) : 5 * BitmapFont.getLineHeight(this.font) / 4);
         }
         break;
      // A kind 4 item without an image is measured as a Sprite, like kind 6.
      case 4:
         if (contentType == 2) {
            height = ((GlyphEntry)content).image.getHeight() + 3;
            break;
         }
      case 6:
         Sprite sprite = (Sprite)content;
         height += sprite.getBottom() - sprite.getTop();
         break;
      case 9:
         int tallest = 0;
         LayoutItem[] children = (LayoutItem[])content;

         for(int i = 0; i < children.length; ++i) {
            int childHeight = children[i].measureHeight();
            if (childHeight > tallest) {
               tallest = childHeight;
            }
         }

         // A row is as tall as its tallest child: children of 12, 20 and 8 give 20.
         height += tallest;
         break;
      case 10:
         // The stored textId becomes the height and replaces any label share.
         height = textId;
      }

      return height;
   }

   public final void paint(Painter painter, int anchor) {
      int labelHeight = 0;
      if (this.labelIndex != -1) {
         // The label switches to font 1 when the item's font equals focusFont.
         int labelFont = this.font == this.focusFont ? 1 : 0;
         labelHeight = BitmapFont.getLineHeight(labelFont);
         BitmapFont.drawString(labelFont, this.labelIndex >= this.texts.length ? GameCanvas.texts[this.labelIndex - this.texts.length] : this.texts[this.labelIndex], 0, 0, anchor);
         // Moves down so the content is drawn below the label.
         painter.translate(0, labelHeight);
      }

      switch(this.kind) {
      case 0:
      case 3:
         if (this.contentType == 4) {
            BitmapFont.drawString(this.font, (String)this.content, 0, 0, anchor);
         } else if (this.contentType == 3) {
            BitmapFont.drawString(this.font, this.texts[this.textId], 0, 0, anchor);
         } else if (this.contentType == 1) {
            ((LayoutItem)this.content).paint(painter, anchor);
         } else if (this.contentType == 2) {
            painter.drawImage((GlyphEntry)this.content, 0, 0, anchor);
         } else if (this.contentType == 5) {
            ((LayoutItem[])this.content)[this.childIndex].paint(painter, anchor);
         } else if (this.contentType == 6) {
            int[] options = (int[])this.content;
            // childIndex picks a text id out of options, and that id indexes texts.
            BitmapFont.drawString(this.font, texts[options[this.childIndex]], 0, 0, anchor);
         }
         break;
      case 1:
         String text = this.contentType == 4 ? (String)this.content : this.texts[this.textId];
         BitmapFont.drawString(this.font, text, 0, 0, anchor);
         break;
      case 4:
         if (this.contentType == 2) {
            painter.drawImage((GlyphEntry)this.content, 0, 0, anchor);
         }
         break;
      case 6:
         // the sprite is drawn in absolute coordinates, so the translation is undone around it
         Sprite sprite = (Sprite)this.content;
         int translateX = painter.graphics.getTranslateX();
         int translateY = painter.graphics.getTranslateY();
         painter.translate(-translateX, -translateY);
         // With translation (20, 40) and a frame top of -12, the sprite is drawn at (20, 52), so
         // its top edge lands at y 40. This matches the bottom-minus-top height that measureHeight
         // gives.
         sprite.draw(translateX, translateY - sprite.getTop());
         painter.translate(translateX, translateY);
         break;
      case 9:
         LayoutItem[] children = (LayoutItem[])this.content;
         int startX = painter.graphics.getTranslateX();

         for(int i = 0; i < children.length; ++i) {
            LayoutItem child = children[i];
            child.paint(painter, anchor);
            // Each child starts where the previous child's width ends: widths of 30 and 16 place
            // the third child at x 46.
            painter.translate(child.getWidth(), 0);
         }

         // Returns to the row's starting x, so the caller's translation is unchanged.
         painter.translate(startX - painter.graphics.getTranslateX(), 0);
      }

      // The label shift is undone for every item except kind 0 items with contentType 1 or 5.
      if (this.kind != 0 || this.contentType != 1 && this.contentType != 5) {
         painter.translate(0, -labelHeight);
      }

   }

   public final boolean isSelectable() {
      return this.selectable && (this.kind == 3 || this.kind == 0 || this.kind == 9);
   }

   /**
    * Returns the wider of the content and the label. The label is measured in font 1, whichever
    * font paint draws it with.
    */
   public final int getWidth() {
      int width = 0;
      switch(this.kind) {
      case 0:
      case 1:
      case 3:
         if (this.contentType == 4) {
            width = BitmapFont.getStringWidth(this.font, (String)this.content);
         } else if (this.contentType == 1) {
            width = ((LayoutItem)this.content).getWidth();
         } else if (this.contentType == 5) {
            width = ((LayoutItem[])this.content)[this.childIndex].getWidth();
         } else if (this.contentType == 3) {
            width = BitmapFont.getStringWidth(this.font, this.texts[this.textId]);
         } else if (this.contentType == 2) {
            width = ((GlyphEntry)this.content).image.getWidth();
         } else if (this.contentType == 6 && this.texts != null && this.content != null && this.texts.length > this.labelIndex) {
            int[] options = (int[])this.content;
            width = Math.max(this.labelIndex < 0 ? 0 : BitmapFont.getStringWidth(1, this.texts[this.labelIndex]), options.length <= this.childIndex || this.texts.length <= options[this.childIndex] ? 0 : BitmapFont.getStringWidth(1, this.texts[options[this.childIndex]]));
         }
         break;
      case 4:
         if (this.contentType == 2) {
            width = ((GlyphEntry)this.content).image.getWidth();
         }
         break;
      case 9:
         LayoutItem[] children = (LayoutItem[])this.content;
         int i = 0;

         // A row's width is the sum of its children's widths, which matches how paint advances
         // between them.
         while(i < children.length) {
            width += children[i].getWidth();
            ++i;
         }
      }

      if (this.labelIndex != -1) {
         width = Math.max(width, BitmapFont.getStringWidth(1, this.labelIndex >= this.texts.length ? GameCanvas.texts[this.labelIndex - this.texts.length] : this.texts[this.labelIndex]));
      }

      return width;
   }
}
