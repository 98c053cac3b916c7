/**
 * Superclass of GameCanvas. It adds nothing: GameCanvas2 calls the GameCanvas and MenuScreen
 * methods directly (runFrame, paintFrame, handleKey, pauseGame, endPause, onPointerReleased).
 */
public abstract class BaseGameCanvas {
}
