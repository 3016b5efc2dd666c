package rendering;

/**
 * The host a {@link CanvasRenderer} draws for.
 */
public interface RenderHost {

    /**
     * Made by {@link CanvasRenderer#createCallback(int, int)} for a display of a given size.
     */
    interface Callback {
    }
}
