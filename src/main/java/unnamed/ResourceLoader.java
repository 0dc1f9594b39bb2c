package unnamed;

/**
 * Loads the packages of the resource file {@code /data.*}: one
 * {@link ReferenceTable} for the program's lifetime and a cache of decoders
 * by package id.
 */
public final class ResourceLoader {
    public ReferenceTable table;
    public StateDecoder[] cache;

    public ResourceLoader() {
        this.table = new ReferenceTable(TileMatchGame.toByteString("data"));
        this.cache = new StateDecoder[this.table.offsets.length];
    }

    /**
     * Returns the decoder of package {@code id}, decoded to phase 6.
     * Its parent packages are loaded first; the parent ids 1, 2, 3, 4 and 28
     * stand for the package of the current language.
     */
    public final synchronized StateDecoder load(byte id) {
        // The cache has one slot per package in the table, so id must lie in 0 to offsets.length -
        // 1.
        StateDecoder dec = cache[id];

        if (dec == null) {
            dec = table.createDecoder(id);
            cache[id] = dec;
        }

        // Phase 0 means the package has not been read yet; a cached decoder past phase 0 is
        // returned as it is.
        if (dec.phase == 0) {
            table.load();
            ChunkedResourceReader r = table.stream;
            r.seek(table.offsets[id]);
            StateDecoder header = new StateDecoder();
            header.stream = r;

            // A leading 0 byte marks a list of parent ids; any other value means the package has
            // no parents.
            if (header.readByte() == 0) {
                int count = header.readInt();
                short[] ids = header.readLinear(count);
                dec.parents = new StateDecoder[count];
                dec.parentCount = count;

                for (int i = 0; i < count; i++) {
                    byte p = (byte) ids[i];

                    if (p == 1 || p == 2 || p == 3 || p == 4 || p == 28) {
                        p = TileMatchGame.localizedResource(p);
                    }

                    // The nested call takes the same monitor, which Java allows on one thread.
                    // Phase stays 0 until initialize(), so a package that lists itself among its
                    // own ancestors would recurse without end.
                    dec.parents[i] = load(p);
                }
            }

            // initialize() seeks to the entry again and skips the parent list
            dec.phase = 1;
            dec.initialize();
        }

        return dec;
    }

    /** Drops the cached decoder of package {@code id}; the next load decodes it anew. */
    public final synchronized void release(byte id) {
        // Decoders that already hold this one as a parent keep their reference.
        cache[id] = null;
    }
}
