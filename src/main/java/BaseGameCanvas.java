/**
 * Superclass of GameCanvas. It adds nothing: GameCanvas2 calls the GameCanvas and MenuScreen
 * methods directly (runFrame, paintFrame, handleKey, pauseGame, cancelKey, onPointerReleased).
 */
public abstract class BaseGameCanvas {
}
