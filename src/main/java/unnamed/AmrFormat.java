package unnamed;

/**
 * Sound player for AMR clips; it only supplies the content type that identifies the format.
 */
public final class AmrFormat extends SoundPlayer {

    /**
     * MIME content type: audio/amr
     */
    public final String getContentType() {
        return "audio/amr";
    }
}
