package unnamed;

/**
 * Resource-backed reference table that maps entry indices to byte offsets in
 * a compound resource.
 *
 * <p>The table is loaded on first use via {@link #load()} and is shared by
 * the {@link StateDecoder} instances created for its entries.
 */
public final class ReferenceTable {
    public ChunkedResourceReader stream;
    public int[] offsets = null;
    public ByteText source;

    /** Creates a ReferenceTable backed by the given {@code ByteText} resource. */
    public ReferenceTable(ByteText txt) {
        this.source = new ByteText(txt);
        this.load();
    }

    /** Creates a {@link StateDecoder} for the entry identified by {@code tableIdx}. */
    public final StateDecoder createDecoder(int tableIdx) {
        StateDecoder dec = new StateDecoder();
        dec.table = this;
        dec.tableIndex = (short) tableIdx;
        return dec;
    }

    /** Loads the offset array from the resource stream unless it is already open. */
    public final void load() {
        // A non-null stream marks the table as loaded, so callers such as StateDecoder.initialize
        // can call load() every time.
        if (this.stream == null) {
            this.stream = new ChunkedResourceReader(this.source);
            StateDecoder streamDecoder = new StateDecoder();
            streamDecoder.stream = this.stream;
            // The header is two ignored ints and a packed short region count, followed by one int
            // offset per region.
            streamDecoder.readInt();
            streamDecoder.readInt();
            short numRegions = streamDecoder.readShort();
            // Offsets are indexed by StateDecoder.tableIndex when a decoder seeks to its entry.
            this.offsets = new int[numRegions + 1];

            for (int r = 0; r < numRegions; r++) {
                int offset = streamDecoder.readInt();
                this.offsets[r] = offset;
            }
        }
    }
}
