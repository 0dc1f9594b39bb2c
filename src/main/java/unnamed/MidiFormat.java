package unnamed;

/**
 * Sound player for MIDI clips; it only supplies the content type that identifies the format.
 */
public final class MidiFormat extends SoundPlayer {

    /**
     * MIME content type: audio/midi
     */
    public final String getContentType() {
        return "audio/midi";
    }
}
