/*
 * Animated sprites whose frames are built from tiles cut out of shared images, with reference
 * counts that decide which images stay loaded. Loading runs in order: allocate sizes the image
 * slots, readFrames reads the shared tile table and marks the slots it uses, and load reads one
 * sprite's frames and animations and derives bounds from tile sizes. new Sprite(index) copies a
 * template, sharing its arrays. acquire and release move per-image counts, which unloadUnused uses
 * to free or reload slots. advance steps the animation each tick, moving the sprite and choosing
 * its frame; draw paints that frame's tiles, and the bound getters feed the overlap tests.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Instance fields hold one sprite's position, frame, flip and animation state. The static arrays
 * form one shared tile table, the image slots with their counts, and the templates.
 */
public final class Sprite {
   public boolean visible;
   /**
    * Selects which of the current frame's part masks draw uses; -1 draws every part.
    */
   public byte partMaskIndex;
   /**
    * The value 1 reverses movement in advance and mirrors drawing of frames flagged 2. Any
    * non-zero value swaps and negates the left and right bounds.
    */
   public byte flipped;
   /**
    * Indexes frames; -1 makes draw skip the sprite.
    */
   short frame;
   private short animation;
   /**
    * The read position in the current animation's shorts: 3 is the first step, and -1 means
    * stopped.
    */
   private short animPos;
   private boolean animLocked;
   public int ticks;
   public int kind;
   private long[][] partMasks;
   private short[][] animations;
   private short[][] frames;
   private short[] frameBounds;
   public int x;
   public int y;
   public byte variant;
   /**
    * Ticks left in the current step; reaching -1 moves on to the next step.
    */
   private short frameTimer;
   /**
    * Counts completed passes through the current animation.
    */
   private short loopCount;
   private static boolean[] imageUsed;
   /**
    * For each image slot, one count per frame part that draws from it in every acquired template.
    */
   private static int[] imageRefCounts;
   private static byte[] variantCounts;
   /**
    * Marks whether each template has been acquired.
    */
   private static int[] spriteRefCounts;
   // Each tile takes five entries: source x, source y, width, height and image index.
   private static short[] tiles;
   private static GlyphEntry[] images;
   static Sprite[] templates;

   public Sprite() {
      this.visible = true;
      this.partMaskIndex = -1;
      this.flipped = 0;
      this.frame = 0;
      // -1 means no animation, so advance does nothing until setAnimation is called.
      this.animation = -1;
      this.animPos = -1;
      this.animLocked = false;
   }

   public Sprite(int index) {
      this.visible = true;
      this.partMaskIndex = -1;
      this.flipped = 0;
      this.frame = 0;
      this.animation = -1;
      this.animPos = -1;
      this.animLocked = false;
      // The frame, animation and mask arrays are shared with the template, not copied. ticks and
      // animLocked are not taken from it.
      Sprite template = templates[index];
      this.kind = template.kind;
      this.partMasks = template.partMasks;
      this.animations = template.animations;
      this.frames = template.frames;
      this.frameBounds = template.frameBounds;
      this.x = template.x;
      this.y = template.y;
      this.visible = template.visible;
      this.partMaskIndex = template.partMaskIndex;
      this.variant = template.variant;
      this.flipped = template.flipped;
      this.frame = template.frame;
      this.animation = template.animation;
      this.animPos = template.animPos;
      this.frameTimer = template.frameTimer;
      this.loopCount = template.loopCount;
   }

   /**
    * Edges are inclusive, so a sprite whose right edge is at 10 overlaps a rectangle starting at x
    * 10. The rectangle's far edges are rectX + rectWidth and rectY + rectHeight.
    */
   public static boolean overlaps(Sprite sprite, int offsetX, int offsetY, int rectX, int rectY, int rectWidth, int rectHeight) {
      int left = offsetX + sprite.x + sprite.getLeft();
      int right = offsetX + sprite.x + sprite.getRight();
      int top = offsetY + sprite.y + sprite.getTop();
      int bottom = offsetY + sprite.y + sprite.getBottom();
      return right >= rectX && left <= rectX + rectWidth && bottom >= rectY && top <= rectY + rectHeight;
   }

   /**
    * The same inclusive box test for two sprites, each shifted by its own offset.
    */
   public static boolean overlapsOther(Sprite first, int firstX, int firstY, Sprite second, int secondX, int secondY) {
      int left = firstX + first.x + first.getLeft();
      int right = firstX + first.x + first.getRight();
      int top = firstY + first.y + first.getTop();
      int bottom = firstY + first.y + first.getBottom();
      int otherLeft = secondX + second.x + second.getLeft();
      int otherRight = secondX + second.x + second.getRight();
      int otherTop = secondY + second.y + second.getTop();
      int otherBottom = secondY + second.y + second.getBottom();
      return right >= otherLeft && left <= otherRight && bottom >= otherTop && top <= otherBottom;
   }

   // Frees images no longer referenced and loads the referenced ones that are missing.
   public static void unloadUnused() {
      int count = imageRefCounts.length;

      int i;
      for(i = 0; i < count; ++i) {
         // Only slots marked by readFrames are handled. A slot's variant copies follow it and are
         // cleared with it.
         if (imageUsed[i] && imageRefCounts[i] == 0 && images[i] != null) {
            images[i] = null;
            // The low seven bits of variantCounts give how many consecutive slots, starting at i,
            // hold this image's variants.
            int variants = variantCounts[i] & 127;
            variantCounts[i] = 0;

            for(int k = 0; k < variants; ++k) {
               images[i + k] = null;
            }
         }
      }

      // Loads each referenced slot that is empty from the resource /s followed by the slot number,
      // so slot 7 reads /s7.
      for(i = 0; i < count; ++i) {
         if (imageUsed[i] && imageRefCounts[i] > 0 && images[i] == null) {
            DataReader reader = Platform.openResourceStream(new StringBuffer().append("/s").append(i).toString());
            DrawUtil.readGlyphs(reader, images, variantCounts, i, -1);
            if (reader != null) {
               reader.close();
            }
         }
      }
   }

   /**
    * Reads a tile count, then groups, each naming one image slot followed by that many tile
    * records of x, y, width and height. Tiles are numbered in read order across groups, and frame
    * parts refer to tiles by that number.
    */
   public static void readFrames(DataReader reader) {
      tiles = new short[reader.readShort() * 5];
      int pos = 0;

      for(int groups = reader.readShort(); groups > 0; --groups) {
         short count = reader.readShort();
         int image = reader.readUnsignedByte();

         for(int k = count; k > 0; --k) {
            DrawUtil.readArray(reader, tiles, pos, 4);
            pos += 4;
            tiles[pos++] = (short)image;
            // This needs allocate to have run first. The flag lets unloadUnused manage this
            // image.
            imageUsed[image] = true;
         }
      }

   }

   /**
    * Must run before readFrames and unloadUnused, which index these arrays by image slot.
    */
   public static void allocate(int count) {
      images = new GlyphEntry[count];
      imageUsed = new boolean[count];
      imageRefCounts = new int[count];
      variantCounts = new byte[count];
   }

   /**
    * Must run before acquire, release or new Sprite(index).
    */
   public static void allocateSprites(int count) {
      templates = new Sprite[count];
      spriteRefCounts = new int[count];
   }

   /**
    * A template is counted at most once, because acquire adds image references only when the count
    * is 0. Acquiring twice and releasing once leaves it at 0.
    */
   public static void acquire(int index) {
      if (spriteRefCounts[index] == 0) {
         spriteRefCounts[index]++;
         templates[index].addImageRefs(1);
      }

   }

   /**
    * Out-of-range, empty or unacquired indices are ignored, so a second release does not push the
    * counts below zero.
    */
   public static void release(int index) {
      if (index < templates.length && templates[index] != null && spriteRefCounts[index] > 0) {
         spriteRefCounts[index]--;
         templates[index].addImageRefs(-1);
      }

   }

   /**
    * Walks the x, y, tile triples after each frame's five header shorts and adds delta to the slot
    * of each tile, with the mirror bit cleared. A frame with three parts on slot 4 adds 3 to that
    * slot.
    */
   private void addImageRefs(int delta) {
      for(int f = 0; f < this.frames.length; ++f) {
         short[] parts = this.frames[f];
         int pos = 5;

         while(pos < parts.length) {
            pos += 2;
            short tile = parts[pos++];
            int image = tiles[(tile & 32767) * 5 + 4] & '\uffff';
            imageRefCounts[image] += delta;
         }
      }

   }

   public final int getSequence() {
      return this.animation;
   }

   /**
    * Runs one tick. Steps are duration, dx, dy, frame, or just duration, frame for type 4. The
    * tick that reads a step and each following tick apply its movement, and the tick on which the
    * timer reaches -1 reads the next step within the same call. A step of duration 2 therefore
    * moves the sprite twice, and a zero-duration step only sets the frame.
    */
   public final void advance() {
      if (this.animation != -1 && this.animPos != -1) {
         short[] anim = this.animations[this.animation];
         if (anim != null) {
            while(true) {
               if (--this.frameTimer != -1) {
                  // the current step's movement is applied on every tick
                  if (anim[0] != 4) {
                     // animPos is already past the frame, so dx and dy sit 3 and 2 shorts back.
                     int dx = anim[this.animPos - 3];
                     int dy = anim[this.animPos - 2];
                     if (this.flipped == 1) {
                        dx = -dx;
                        dy = -dy;
                     }

                     this.x += dx;
                     this.y += dy;
                  }
                  return;
               }

               if (this.animPos == anim.length) {
                  // anim[1] is the number of passes, and 0 or less repeats forever. With 2, the
                  // animation stops the second time its end is reached.
                  if (++this.loopCount >= anim[1] && anim[1] > 0) {
                     this.animPos = -1;
                     // Only the first set flag acts, in this order: 64 previous, 1 animation 0, 2
                     // animation 1, 4 next, 8 hide, 16 second to last, 32 last. With no flag set,
                     // or with a target out of range, the sprite stays stopped on its last frame.
                     if ((anim[2] & 64) > 0) {
                        this.setAnimation(this.animation - 1);
                        return;
                     }

                     if ((anim[2] & 1) > 0) {
                        this.setAnimation(0);
                        return;
                     }

                     if ((anim[2] & 2) > 0) {
                        this.setAnimation(1);
                        return;
                     }

                     if ((anim[2] & 4) > 0) {
                        this.setAnimation(this.animation + 1);
                        return;
                     }

                     if ((anim[2] & 8) > 0) {
                        this.visible = false;
                        return;
                     }

                     if ((anim[2] & 16) > 0) {
                        this.setAnimation(this.animations.length - 2);
                        return;
                     }

                     if ((anim[2] & 32) > 0) {
                        this.setAnimation(this.animations.length - 1);
                     }

                     return;
                  }

                  // Restarting with a timer of 0 makes the loop read the first step in the same
                  // call.
                  this.animPos = 3;
                  this.frameTimer = 0;
               } else {
                  // Reads the step's duration, skips its dx and dy unless the type is 4, then
                  // takes its frame.
                  this.frameTimer = anim[this.animPos++];
                  if (anim[0] != 4) {
                     ++this.animPos;
                     ++this.animPos;
                  }

                  this.frame = anim[this.animPos++];
               }
            }
         }
      }

   }

   /**
    * Restarts only when switching animations or when the current one has stopped, so repeating the
    * playing index keeps its position.
    */
   public final void setAnim(int index) {
      this.animLocked = false;
      if (this.animation != index || this.animPos == -1) {
         this.setAnimation(index);
      }

   }

   /**
    * Draws each part of the current frame as a region of its tile's image at the sprite position
    * plus the offset. Mask bits select parts, lowest bit first, and the default of all ones draws
    * every part.
    */
   public final void draw(int offsetX, int offsetY) {
      if (this.visible && this.frame != -1) {
         int baseX = offsetX + this.x;
         int baseY = offsetY + this.y;
         short[] parts = this.frames[this.frame];
         // flipped mirrors only those frames whose low two flag bits equal 2.
         int frameFlags = parts[0] & 3;
         long mask = -1L;
         if (this.partMaskIndex >= 0 && this.partMasks != null && this.partMasks[this.frame] != null && this.partMaskIndex < this.partMasks[this.frame].length) {
            mask = this.partMasks[this.frame][this.partMaskIndex];
         }

         Painter painter = Platform.getRenderer();
         int pos = 5;

         while(pos < parts.length) {
            if ((mask & 1L) == 0L) {
               // A hidden part still skips its three shorts and uses up its mask bit.
               pos += 3;
            } else {
               int partX = parts[pos++];
               short partY = parts[pos++];
               int tile = parts[pos++] & '\uffff';
               int transform = 0;
               if (frameFlags == 2 && this.flipped == 1) {
                  transform = 2;
               }

               // the high bit of the tile index mirrors the tile
               boolean tileMirrored = (tile & '耀') != 0;
               if (tileMirrored) {
                  tile &= 32767;
                  transform = transform == 2 ? 0 : 2;
               }

               int record = tile * 5;
               int srcX = tiles[record] & '\uffff';
               int srcY = tiles[record + 1] & '\uffff';
               int width = tiles[record + 2] & '\uffff';
               int height = tiles[record + 3] & '\uffff';
               int image = tiles[record + 4] & '\uffff';
               byte variants = variantCounts[image];
               // A variant beyond the loaded count falls back to the base slot.
               GlyphEntry entry = images[image + (this.variant < (variants & 127) ? this.variant : 0)];
               // The position is mirrored whenever the frame flip applies, whichever way the tile
               // is turned. A part at x 4 with width 10 moves to -14, spanning -14 to -4.
               if (transform == 2 && !tileMirrored || transform == 0 && tileMirrored) {
                  partX = -partX - width;
               }

               // Each tile is drawn top-left anchored at its part offset from the sprite position.
               painter.drawImageRegion(entry, srcX, srcY, width, height, transform, partX + baseX, partY + baseY, Graphics.TOP | Graphics.LEFT);
            }

            mask >>= 1;
         }
      }

   }

   // Frames hold flags, bounds (left, top, right, bottom) and then x, y, tile per part.
   public final void load(DataReader reader) {
      // Two leading shorts are read and not used.
      reader.readShort();
      reader.readShort();
      long flags = reader.readLong();
      // Bit 0 means each frame has a mask list between its bounds and its parts; bit 1 reads masks
      // as longs instead of ints.
      boolean hasMasks = (flags & 1L) != 0L;
      boolean longMasks = (flags & 2L) != 0L;
      short frameCount = reader.readShort();
      this.frames = new short[frameCount][];

      for(int f = 0; f < frameCount; ++f) {
         short partCount = reader.readShort();
         // Holds five header shorts (flags, left, top, right, bottom), then x, y and tile for each
         // part.
         short[] parts = new short[5 + partCount * 3];
         if (hasMasks) {
            parts[0] = (short)reader.readUnsignedByte();
            DrawUtil.readArray(reader, parts, 1, 4);
            short maskCount = reader.readShort();
            if (maskCount > 0) {
               // partMasks is created only when some frame has masks. Frames without masks keep a
               // null entry, which draw checks.
               if (this.partMasks == null) {
                  this.partMasks = new long[frameCount][];
               }

               this.partMasks[f] = new long[maskCount];

               for(int k = 0; k < maskCount; ++k) {
                  if (longMasks) {
                     this.partMasks[f][k] = reader.readLong();
                  } else {
                     // Int masks are sign-extended, so a negative int mask also sets bits 32 to
                     // 63.
                     this.partMasks[f][k] = reader.readInt();
                  }
               }
            }

            if (partCount > 0) {
               DrawUtil.readArray(reader, parts, 5, parts.length - 5);
            }
         } else {
            parts[0] = (short)reader.readUnsignedByte();
            // Without masks, the bounds and the part triples follow the flag byte in one run.
            DrawUtil.readArray(reader, parts, 1, parts.length - 1);
         }

         this.frames[f] = parts;
      }

      this.animations = new short[reader.readShort()][];

      for(int a = 0; a < this.animations.length; ++a) {
         short stepCount = reader.readShort();
         byte animType = reader.readByte();
         // Three header shorts: the type, the pass count and the end flags. Type 4 steps take two
         // shorts each, others four.
         short[] anim = new short[3 + stepCount * (animType == 4 ? 2 : 4)];
         anim[0] = (short)animType;
         anim[1] = (short)reader.readByte();
         anim[2] = (short)reader.readByte();

         for(int k = 3; k < anim.length; ++k) {
            anim[k] = reader.readShort();
         }

         this.animations[a] = anim;
      }

      // This needs the tile table from readFrames. A frame with no parts stores -1, -1, 1, 1, the
      // short truncations of the start values.
      int count = this.frames.length;
      short[] bounds = new short[count * 4];
      int pos = 0;

      for(int f = 0; f < count; ++f) {
         int out = pos;
         int minX = Integer.MAX_VALUE;
         int minY = Integer.MAX_VALUE;
         int maxX = -2147483647;
         int maxY = -2147483647;
         short[] parts = this.frames[f];

         // Parts at (-5, -20) with a 10 by 20 tile and at (3, 0) with a 4 by 6 tile give bounds
         // -5, -20, 7, 6.
         for(int p = 5; p < parts.length; p += 3) {
            short partX = parts[p];
            short partY = parts[p + 1];
            int record = (parts[p + 2] & 32767) * 5;
            int width = tiles[record + 2] & '\uffff';
            int height = tiles[record + 3] & '\uffff';
            minX = Math.min(minX, partX);
            minY = Math.min(minY, partY);
            maxX = Math.max(maxX, partX + width);
            maxY = Math.max(maxY, partY + height);
         }

         bounds[out++] = (short)minX;
         bounds[out++] = (short)minY;
         bounds[out++] = (short)maxX;
         bounds[out] = (short)maxY;
         pos += 4;
      }

      this.frameBounds = bounds;
   }

   /**
    * Gives the zero-based index of the step last read. After the first step of a four-short
    * animation, animPos is 7, so (7 - 3) / 4 - 1 = 0. Right after setAnimation, or once stopped,
    * it gives -1.
    */
   public final int getStepIndex() {
      return !(this.animation >= 0 && this.animPos > 0) ? -1 : (this.animations[this.animation][0] != 4 ? (this.animPos - 3) / 4 : (this.animPos - 3) / 2) - 1;
   }

   /**
    * Out-of-range indices are ignored. The first step is read on the next advance.
    */
   public final void setAnimation(int index) {
      if (index >= 0 && index < this.animations.length) {
         this.animLocked = false;
         this.animation = (short)index;
         this.animPos = 3;
         this.frameTimer = 0;
         this.loopCount = 0;
      }

   }

   public final int getSequenceCount() {
      return this.animations.length;
   }

   public final int getWidth() {
      return this.getRight() - this.getLeft();
   }

   public final int getHeight() {
      return this.getBottom() - this.getTop();
   }

   /**
    * Bounds come from the frame header read by load. When flipped, left and right swap and change
    * sign, so a frame spanning -5 to 7 spans -7 to 5. A frame index out of range, such as -1,
    * gives 0.
    */
   public final int getLeft() {
      return this.frame >= 0 && this.frame < this.frames.length ? (this.flipped != 0 ? -this.frames[this.frame][3] : this.frames[this.frame][1]) : 0;
   }

   public final int getTop() {
      return this.frame >= 0 && this.frame < this.frames.length ? this.frames[this.frame][2] : 0;
   }

   public final int getRight() {
      return this.frame >= 0 && this.frame < this.frames.length ? (this.flipped != 0 ? -this.frames[this.frame][1] : this.frames[this.frame][3]) : 0;
   }

   public final int getBottom() {
      return this.frame >= 0 && this.frame < this.frames.length ? this.frames[this.frame][4] : 0;
   }
}
