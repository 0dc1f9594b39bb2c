/*
 * MakeData: build-time generator of the game's resource file.
 *
 * Writes <outdir>/data.0, the one block of the resource "data" that the game reads with
 * ReferenceTable / StateDecoder (entry index = package id). The packages are given below as
 * builder calls; the serializer writes every object in place where it first occurs in an
 * entry and by reference after that, and refers to parent-package values with ref(pkg, i).
 * Parent id 1 stands for "the texts of the current language" (packages 32 en, 37 es, 42 fr,
 * 1 de, 47 it); the game's loader maps it. Images are placeholder shapes (8-bit indexed PNGs),
 * sounds one-note MIDI files.
 *
 * Usage (JDK 11+ single-file launcher): java tools/MakeData.java <outdir>
 */
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.function.IntBinaryOperator;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * content() builds every package as a tree of O objects, and main then writes entries 0 to 51 in
 * id order, giving an empty entry to each id without a package. Objects are shared by identity. An
 * O placed twice in one package is written in full once and by reference after that, while an O
 * reached from two packages makes write throw.
 */
public class MakeData {

    // ---------------------------------------------------------------- object model

    /** An object of one type tag; its body is a list of fields, written in order. */
    static final class O {
        /**
         * Written before the body only where the reader expects a tagged object, and checked
         * against the reader's type hint in check.
         */
        final int tag;
        /**
         * Each field is {kind, int, payload}: the kind picks how write emits it, the int is the
         * value for scalars and the hint or fixed tag for objects, and the payload holds bytes or
         * the nested object.
         */
        final List<Object[]> body = new ArrayList<>();
        O(int tag) { this.tag = tag; }
        /**
         * i32 adds four big-endian bytes, ps a packed short of one to three bytes, u8 and bool one
         * byte (bool as 0 or 1) and raw the bytes unchanged; each adder returns this, so chained
         * calls give the fields in stream order.
         */
        O i32(int v) { return add('i', v, null); }
        O ps(int v) { return add('p', v, null); }
        O u8(int v) { return add('b', v, null); }
        O bool(boolean v) { return add('b', v ? 1 : 0, null); }
        O raw(byte[] b) { return add('r', 0, b); }
        /** An object whose tag is in the stream; hint = the type the reader expects (StateDecoder.readRef). */
        O obj(int hint, Object o) { return add('g', hint, o); }
        /** An object of the fixed tag (no tag in the stream). */
        O loc(int tag, Object o) { return add('l', tag, o); }
        private O add(char kind, int v, Object o) { body.add(new Object[] {kind, v, o}); return this; }
    }

    /** Value idx of parent package pkg. */
    record Ref(int pkg, int idx) {}

    /**
     * parents fixes the numbering: the values of each parent, in this order, come before the
     * package's own objects.
     */
    record Pkg(int id, int[] parents, Object[] values) {}

    /**
     * Filled by content(); a second pkg call with an id replaces the earlier package.
     */
    static final Map<Integer, Pkg> PKGS = new TreeMap<>();
    /**
     * main writes entries for ids 0 to 51, so only packages with ids in that range reach data.0.
     */
    static final int ENTRIES = 52;

    /**
     * The varargs become the package's values in index order, the indices the game reads children
     * by.
     */
    static void pkg(int id, int[] parents, Object... values) { PKGS.put(id, new Pkg(id, parents, values)); }

    static int[] par(int... ids) { return ids; }

    // ---------------------------------------------------------------- widgets and values

    static final Ref F1 = ref(8, 1), F2 = ref(8, 2), F3 = ref(8, 3);
    /**
     * Alignment values written as a byte by tb: left, centre, right.
     */
    static final int L = 0, C = 1, R = 2;

    static Ref ref(int pkg, int i) { return new Ref(pkg, i); }
    /**
     * Parent 1 is resolved against package 32 when the file is written, so all five text packages
     * must have the same count and tags.
     */
    static Ref T(int k) { return ref(1, k); }

    /**
     * Padding both strings with spaces matches whole words only: has("wrap hidden", "wrap") is
     * true, has("tiled", "tile") is false.
     */
    static boolean has(String opt, String word) { return (" " + opt + " ").contains(" " + word + " "); }

    /** Sprite3 base: x, y, width, height, flags (bit 0 = visible). */
    static O sprite(int tag, int x, int y, int w, int h, String opt) {
        // Only the word "hidden" clears the flag byte; any other option leaves it at 1.
        return new O(tag).ps(x).ps(y).ps(w).ps(h).u8(has(opt, "hidden") ? 0 : 1);
    }

    static O container(int tag, int x, int y, int w, int h, String opt, int layer, Object... kids) {
        // After the sprite fields come two zero shorts, the clip flag, the layer byte and the
        // child count, and then each child as a tagged object that must be a sprite type (-59).
        O o = sprite(tag, x, y, w, h, opt).ps(0).ps(0).bool(has(opt, "clip")).u8(layer).ps(kids.length);
        for (Object k : kids) o.obj(-59, k);
        return o;
    }

    /**
     * Tag 13 is the plain container, always with layer 0.
     */
    static O wc(int x, int y, int w, int h, String opt, Object... kids) { return container(13, x, y, w, h, opt, 0, kids); }

    /** ToggleControl: layer = row type, then target, pressed, checked, highlighted, hot key, action. */
    static O tc(int x, int y, int w, int h, int type, int act, String opt, Object target, Object... kids) {
        // The word "off" clears pressed; target must be a sprite type or null, and the action must
        // fit one byte.
        return container(16, x, y, w, h, opt, type, kids)
                .obj(-59, target).bool(!has(opt, "off")).bool(false).bool(false).u8(0).u8(act);
    }

    /** ListMenu (tag 15) or SelectionList (tag 19). */
    static O list(int tag, int x, int y, int w, int h, String opt, boolean vertical,
                  Object down, Object up, Object area, Object[] items, Object... kids) {
        // down and up are written with hint 16, so they must be objects built by tc or null, and
        // area with hint 13, so it must be a container type; the item count is written twice.
        O o = container(tag, x, y, w, h, opt, 0, kids).obj(16, down).obj(16, up).obj(13, area)
                .bool(vertical).bool(false).i32(items.length).i32(items.length);
        for (Object it : items) o.obj(-59, it);
        // SelectionList (tag 19) adds an i32 -1 and two true flags after the items, while ListMenu
        // (tag 15) ends there.
        return tag == 19 ? o.i32(-1).bool(true).bool(true) : o;
    }

    static O tb(int x, int y, int w, int h, Object text, Ref font, int align, String opt) {
        // A String becomes a new text object written in place, while a Ref or a ready O goes as
        // is. Text and font use fixed tags 1 and 8, so no tag bytes are written and check demands
        // exactly those tags. A font Ref such as F1 is checked against the tag of package 8's
        // value.
        return sprite(14, x, y, w, h, opt).loc(1, text instanceof String s ? text(s) : text)
                .loc(8, font).u8(align).u8(0).bool(has(opt, "wrap"));
    }

    static O an(int x, int y, int w, int h, Object sheet, int frame, String opt) {
        // The sheet must be tag 11; the frame index is a packed short, then the tiled flag.
        return sprite(17, x, y, w, h, opt).obj(11, sheet).ps(frame).bool(has(opt, "tiled"));
    }

    static O cb(int x, int y, int w, int h, int r, int g, int b, String opt) {
        // A false flag, then red, green and blue as packed shorts; 0 to 255 fit the packed short
        // range.
        return sprite(18, x, y, w, h, opt).bool(false).ps(r).ps(g).ps(b);
    }

    static O is(int x, int y, int w, int h, Object image, String opt) {
        // The image hint -22 accepts tag 3 from img or tag 12; only the tiled option sets a flag
        // here.
        return sprite(2, x, y, w, h, opt).obj(-22, image).bool(false).bool(has(opt, "tiled"))
                .bool(false).bool(false).u8(0);
    }

    static O eg(Object... kids) {
        // After the fixed i32 0, flag and 0x10000, the member count and each member follow, with
        // hint -1, which accepts the sprite types and tags 5 and 6 built by eg and wf.
        O o = new O(5).i32(0).bool(true).i32(0x10000).i32(kids.length);
        for (Object k : kids) o.obj(-1, k);
        return o;
    }

    /** Waveform: DataRecord part (listener, property id, additive), then the track. */
    static O wf(Object listener, int id, boolean additive, Object track) {
        // The listener must be a sprite type or null; the track is written with fixed tag 7, so no
        // tag byte precedes it.
        return new O(6).obj(-59, listener).u8(id).bool(additive).loc(7, track);
    }

    static O text(String s) {
        // Encodes in ISO-8859-1 and pads one zero byte onto the end, so "Go!" gives 4 bytes and a
        // length field of 4.
        byte[] b = Arrays.copyOf(s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), s.length() + 1);
        return new O(1).ps(b.length).raw(b);
    }

    /**
     * Frames use fixed tag 10; the image goes with hint -22.
     */
    static O ss(Object frames, Object image) { return new O(11).loc(10, frames).obj(-22, image); }

    /** Frame table (tag 10): 8 shorts per frame (src x, src y, w, h, off x, off y, tile w / advance, tile h / char). */
    static O frames(int... v) {
        // The count is v.length / 8, so callers pass whole frames of eight values.
        O o = new O(10).ps(v.length / 8);
        for (int x : v) o.ps(x);
        return o;
    }

    /** Track (tag 7) of c channels, value width 2, shift 0; keys given as t, v1[, v2], ... */
    static O tr(int c, int interp, int loop, int... kv) {
        // k is the key count. Example: trSwap(-19, 0) gives kv {0, -19, 0, 200, 0, 0} with c = 2,
        // so k = 2 and the first field is 6 + 2 + 2 * 2 = 12, the number of packed shorts after
        // it. Times 0 and 200 come first, then the values -19, 0, 0, 0.
        int k = kv.length / (c + 1);
        O o = new O(7).ps(6 + k + k * c).ps(k).ps(c).ps(2).ps(0).ps(interp).ps(loop);
        for (int i = 0; i < k; i++) o.ps(kv[i * (c + 1)]);
        for (int i = 0; i < k; i++) for (int j = 1; j <= c; j++) o.ps(kv[i * (c + 1) + j]);
        return o;
    }

    // templates
    static O title(Object t) { return tb(0, 8, 176, 7, t, F2, C, ""); }
    /**
     * The left soft key is 88 x 14 at y 194 of the 208-pixel screen, with row type 2 and a
     * left-aligned F1 label; skr mirrors it at x 88 with a right-aligned label.
     */
    static O skl(Object t, int act, String opt) { return tc(0, 194, 88, 14, 2, act, opt, null, tb(3, 4, 82, 7, t, F1, L, "")); }
    static O skr(Object t, int act) { return tc(88, 194, 88, 14, 2, act, "", null, tb(3, 4, 82, 7, t, F1, R, "")); }
    /**
     * Rows are 176 x 15 at y = 15 * i, with row type 6 and a centred F1 label.
     */
    static O row(int i, Object t, int act) { return tc(0, 15 * i, 176, 15, 6, act, "", null, tb(0, 4, 176, 7, t, F1, C, "")); }
    static O vlist(int y, O... rows) {
        O area = wc(0, 0, 176, 15 * rows.length, "", (Object[]) rows);
        // The same area object is both the list's area field and its only child, and the rows are
        // both the list's items and the area's children; write puts each in place once and
        // references it after.
        return list(19, 0, y, 176, 15 * rows.length, "", true, null, null, area, rows, area);
    }
    /** A list arrow (8[4] left, 8[5] right); layoutArrows moves it where the code lays the list out. */
    static O arrow(int sheet, int act, int x) { return tc(x, 3, 9, 9, 4, act, "", null, an(0, 0, 9, 9, ref(8, sheet), 0, "")); }
    static O hlist(int x, int y, int w, int act, O... items) {
        // Both arrows start at x 0; right goes into the list's down field and left into up.
        O left = arrow(4, act, 0), right = arrow(5, act, 0), area = wc(0, 0, w, 15, "clip", (Object[]) items);
        return list(19, x, y, w, 15, "", false, right, left, area, items, left, right, area);
    }
    /**
     * Item k sits at x = k * w in an area clipped to width w, so only item 0 lies inside the area
     * as built.
     */
    static O hitem(int k, int w, Object t) { return tc(k * w, 0, w, 15, 1, 0, "", null, tb(0, 4, w, 7, t, F1, C, "")); }
    /** A menu screen package: 0 root, 1 the row list, 2 and 3 the soft keys. */
    static void menu(int id, Object title, int y, O top, O bottom, O... rows) {
        O rowList = vlist(y, rows);
        // With parents 8 and 1, F1 is written as 2 + 1 = 3 and T(k) as 2 + 6 + k, because package
        // 8 has six values; the package's own objects start at 2 + 6 + 71.
        pkg(id, par(8, 1), wc(0, 0, 176, 208, "", title(title), rowList, top, bottom), rowList, top, bottom);
    }

    // ---------------------------------------------------------------- images

    static O img(int w, int h, boolean transparent, int[] rgb, IntBinaryOperator px) {
        // Each PNG scanline is filter byte 0 followed by one palette index per pixel, because the
        // bit depth is 8.
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            pixels.write(0);
            for (int x = 0; x < w; x++) pixels.write(px.applyAsInt(x, y));
        }
        // Level 9; finish() comes before deflate, so the single call returns the whole zlib stream
        // when it fits the 64 KiB buffer.
        Deflater d = new Deflater(9);
        d.setInput(pixels.toByteArray());
        d.finish();
        byte[] buf = new byte[65536];
        byte[] z = Arrays.copyOf(buf, d.deflate(buf));
        int n = rgb.length;
        byte[] plte = new byte[3 * n];
        // Palette entries are the red, green and blue bytes of each 0xRRGGBB value, the casts
        // keeping the low 8 bits.
        for (int i = 0; i < n; i++) { plte[3 * i] = (byte) (rgb[i] >> 16); plte[3 * i + 1] = (byte) (rgb[i] >> 8); plte[3 * i + 2] = (byte) rgb[i]; }
        Out png = new Out();
        // The standard eight-byte PNG signature.
        png.raw(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        // Width, height, bit depth 8, colour type 3 (indexed), and compression, filter and
        // interlace all 0.
        chunk(png, "IHDR", new Out().i32(w).i32(h).u8(8).u8(3).u8(0).u8(0).u8(0).bytes());
        chunk(png, "PLTE", plte);
        // A one-byte tRNS makes palette entry 0 fully transparent, and PNG treats the entries it
        // does not list as opaque.
        if (transparent) chunk(png, "tRNS", new byte[] {0});
        chunk(png, "IDAT", z);
        chunk(png, "IEND", new byte[0]);
        byte[] p = png.bytes();
        // split as ImageAsset.readImage rebuilds it
        int t = transparent ? 1 : 0, trns = 45 + 3 * n, idat = trns + (t > 0 ? 13 : 0);
        // Counts the bytes from the start of IDAT's data up to ten bytes before the end of the
        // file, the span the last raw below copies.
        int rest = p.length - 10 - (idat + 8);
        // The leading i32 is the byte count of the raw parts that follow: 17 for IHDR's data and
        // CRC (bytes 16 to 33), 5 for tRNS's data and CRC when transparent, 4 for IDAT's length
        // field, then rest.
        O o = new O(3).i32(17 + (t > 0 ? t + 4 : 0) + 4 + rest).ps(n).ps(t).bool(false).raw(Arrays.copyOfRange(p, 16, 33));
        // Only tRNS's one data byte and its CRC are copied.
        if (t > 0) o.raw(Arrays.copyOfRange(p, trns + 8, trns + 13));
        o.raw(Arrays.copyOfRange(p, idat, idat + 4)).raw(Arrays.copyOfRange(p, idat + 8, p.length - 10));
        // The palette object carries the PLTE data and its CRC, bytes 41 to 45 + 3n, after the
        // colour count.
        return o.loc(4, new O(4).ps(n).raw(Arrays.copyOfRange(p, 41, 45 + 3 * n)));
    }

    static void chunk(Out png, String type, byte[] data) {
        byte[] t = type.getBytes();
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        // The CRC covers the chunk type and data as PNG requires, while the length field counts
        // only the data.
        png.i32(data.length).raw(t).raw(data).i32((int) crc.getValue());
    }

    /**
     * A one-colour opaque palette, with every pixel index 0.
     */
    static O fill(int w, int h, int rgb) { return img(w, h, false, new int[] {rgb}, (x, y) -> 0); }

    /**
     * CLEAR is passed as palette entry 0, which the tRNS chunk makes transparent when img is asked
     * for transparency.
     */
    static final int WHITE = 0xFFFFFF, YELLOW = 0xFFFF00, GREY = 0x808080, CLEAR = 0;

    /** X11 misc-fixed 5x7, chars 32..126: 7 rows per glyph, each a base-32 digit whose bits 4..0 are columns 0..4. */
    static final String GLYPHS =
            "0000000 4444040 AAA0000 0AVAVA0 0EKE5E0 GI48I20 08K8KA0 4440000 "
          + "4888840 8444480 0A4E4A0 044V440 0000648 000U000 0000CC0 0248G00 "
          + "4AAAA40 4C444E0 CI248U0 U2C2IC0 4CKU440 UGS2IC0 CGSIIC0 U244880 "
          + "CICIIC0 CIIE2C0 0CC0CC0 0CC0C8G 0248420 00U0U00 0842480 4A24040 "
          + "CIMMGC0 CIIUII0 SISIIS0 CIGGIC0 SIIIIS0 UGSGGU0 UGSGGG0 CIGMIE0 "
          + "IIUIII0 E4444E0 2222IC0 IKOOKI0 GGGGGU0 IUUIII0 IQQMMI0 CIIIIC0 "
          + "SIISGG0 CIIIQC2 SIISKI0 CI84IC0 E444440 IIIIIC0 IIIICC0 IIIUUI0 "
          + "IICCII0 AAA4440 U248GU0 E8888E0 0G84200 E2222E0 4A00000 00000U0 "
          + "8400000 00EIMA0 GGSIIS0 00CGGC0 22EIIE0 00CMOC0 4A8S880 00EICGE "
          + "GGSIII0 40C44E0 20222A4 GGKOKI0 C4444E0 00KUII0 00SIII0 00CIIC0 "
          + "00SIISG 00EIIE2 00SIGG0 00EO6S0 88S8860 00IIIE0 00AAA40 00IIUU0 "
          + "00ICCI0 00IIA48 00U48U0 24C4420 4444440 8464480 AK00000";

    /** 80x42 sheet: char c in the 5x7 cell (5((c-32)%16), 7((c-32)/16)). */
    static O fontImage(int rgb) {
        // Each glyph takes eight characters of GLYPHS, seven rows and a space, so row r of glyph c
        // is at c * 8 + r. Example: pixel (12, 9) is cell column 2, row 1, so c = 18, glyph row 2
        // and bit 4 - 2. Cell 95, the last of the 96 cells, has no glyph and stays clear.
        return img(80, 42, true, new int[] {CLEAR, rgb}, (x, y) -> {
            int c = (y / 7) * 16 + x / 5;
            if (c >= 95) return 0;
            // Character.digit with radix 32 reads 0-9 and A-V as 0 to 31, five bits per row.
            int row = Character.digit(GLYPHS.charAt(c * 8 + y % 7), 32);
            return row >> (4 - x % 5) & 1;
        });
    }

    static O nineSlice() {
        int[] v = new int[72];
        // Nine 3 x 3 frames cut in row order from a 9 x 9 image: frame k at (3 (k % 3), 3 (k /
        // 3)), so frame 4 is the centre at (3, 3).
        for (int k = 0; k < 9; k++) System.arraycopy(new int[] {3 * (k % 3), 3 * (k / 3), 3, 3, 0, 0, 3, 3}, 0, v, 8 * k, 8);
        return frames(v);
    }

    /** Font (tag 8): shared TextLayout over the 95 glyph frames, sheet, leading 3. */
    static O font(O layout, O glyphs, int rgb) { return new O(8).loc(9, layout).obj(11, ss(glyphs, fontImage(rgb))).u8(3); }

    // ---------------------------------------------------------------- tracks

    static O trCur() { return tr(2, 1, 0, 0, 0, 0, 300, 0, 0, 500, 0, 0); }
    /**
     * Keys (dx, dy) at time 0 and (0, 0) at 200.
     */
    static O trSwap(int dx, int dy) { return tr(2, 1, 0, 0, dx, dy, 200, 0, 0); }
    /**
     * Keys (0, 0), (dx, dy) at 200 and (0, 0) at 400.
     */
    static O trBad(int dx, int dy) { return tr(2, 1, 0, 0, 0, 0, 200, dx, dy, 400, 0, 0); }
    /**
     * The same shape as trBad, but with keys at 80 and 160.
     */
    static O trShake(int dx, int dy) { return tr(2, 1, 0, 0, 0, 0, 80, dx, dy, 160, 0, 0); }

    // ---------------------------------------------------------------- texts: en|es|fr|de|it

    static final String[] TEXTS = {
        "OK|OK|OK|OK|OK",
        "Back|Volver|Retour|Zurueck|Indietro",
        "Yes|Si|Oui|Ja|Si",
        "No|No|Non|Nein|No",
        "Select|Elegir|Choisir|Waehlen|Scegli",
        "Save|Guardar|Sauver|Sichern|Salva",
        "Menu|Menu|Menu|Menue|Menu",
        "Exit|Salir|Quitter|Beenden|Esci",
        "Reset|Borrar|Effacer|Loeschen|Azzera",
        "Skip|Saltar|Passer|Abbruch|Salta",
        "Play|Jugar|Jouer|Spielen|Gioca",                                                  // 10
        "Delete|Borrar|Effacer|Loeschen|Cancella",
        "Main menu|Menu principal|Menu principal|Hauptmenue|Menu principale",
        "High scores|Records|Records|Bestenliste|Record",
        "Options|Opciones|Options|Optionen|Opzioni",
        "Help|Ayuda|Aide|Hilfe|Aiuto",
        "About|Acerca de|A propos|Info|Info",
        "More games|Mas juegos|Plus de jeux|Mehr Spiele|Altri giochi",
        "Classic|Clasico|Classique|Klassisch|Classica",
        "Timed|Contrarreloj|Chrono|Auf Zeit|A tempo",
        "Paused|Pausa|Pause|Pause|Pausa",                                                  // 20
        "Continue|Continuar|Continuer|Weiter|Continua",
        "Sound|Sonido|Son|Ton|Suono",
        "On|Si|Oui|An|Si",
        "Off|No|Non|Aus|No",
        "Language|Idioma|Langue|Sprache|Lingua",
        "Tutorial|Tutorial|Tutoriel|Anleitung|Tutorial",
        "Saved game|Partida guardada|Partie sauvee|Spielstand|Partita salvata",
        "Continue the saved game?|Continuar la partida guardada?|Continuer la partie sauvee?|"
            + "Gespeichertes Spiel fortsetzen?|Continuare la partita salvata?",
        "Reset all high scores?|Borrar todos los records?|Effacer tous les records?|Alle Bestwerte loeschen?|"
            + "Azzerare tutti i record?",
        "Show the tutorials again?|Ver de nuevo los tutoriales?|Revoir les tutoriels?|Anleitungen wieder zeigen?|"
            + "Rivedere i tutorial?",                                                       // 30
        "Game over|Fin de la partida|Partie terminee|Spielende|Partita finita",
        "Score|Puntos|Score|Punkte|Punti",
        "Tiles|Fichas|Pieces|Steine|Tessere",
        "Cascades|Cascadas|Cascades|Kaskaden|Cascate",
        "Best line|Mejor linea|Meilleure ligne|Beste Reihe|Fila migliore",
        "New high score!|Nuevo record!|Nouveau record!|Neuer Rekord!|Nuovo record!",
        "Enter your name:|Escribe tu nombre:|Entrez votre nom:|Dein Name:|Il tuo nome:",
        "Version |Version |Version |Version |Versione ",
        "Swap tiles and line up three of a colour.|Cambia fichas y alinea tres del mismo color.|"
            + "Echangez les pieces et alignez-en trois de meme couleur.|"
            + "Tausche Steine und bilde Reihen aus drei gleichen Farben.|"
            + "Scambia le tessere e allineane tre dello stesso colore.",
        "Level|Nivel|Niveau|Level|Livello",                                               // 40
        "Go!|Adelante!|C'est parti!|Los!|Via!",
        "Good!|Bien!|Bien!|Gut!|Bene!",
        "Excellent!|Excelente!|Excellent!|Klasse!|Ottimo!",
        "No more moves!|No hay mas jugadas!|Plus de coups!|Keine Zuege mehr!|Nessuna mossa!",
        "Level complete!|Nivel superado!|Niveau termine!|Level geschafft!|Livello superato!",
        "Time is up!|Se acabo el tiempo!|Temps ecoule!|Zeit ist um!|Tempo scaduto!",
        "Level 88|Nivel 88|Niveau 88|Level 88|Livello 88",
        "Welcome! Swap two neighbouring tiles to line up three tiles of one colour.|"
            + "Bienvenido! Cambia dos fichas vecinas para alinear tres del mismo color.|"
            + "Bienvenue! Echangez deux pieces voisines pour en aligner trois de meme couleur.|"
            + "Willkommen! Tausche zwei benachbarte Steine, um drei gleiche in eine Reihe zu bringen.|"
            + "Benvenuto! Scambia due tessere vicine per allinearne tre dello stesso colore.",
        "Move the cursor with the arrow keys.|Mueve el cursor con las flechas.|"
            + "Deplacez le curseur avec les fleches.|Bewege den Cursor mit den Pfeiltasten.|"
            + "Muovi il cursore con le frecce.",
        "Press Select to pick up a tile.|Pulsa Elegir para coger una ficha.|"
            + "Appuyez sur Choisir pour prendre une piece.|Druecke Waehlen, um einen Stein zu nehmen.|"
            + "Premi Scegli per prendere una tessera.",                                    // 50
        "Then press a direction to swap it with its neighbour.|Luego pulsa una direccion para cambiarla con su vecina.|"
            + "Puis choisissez une direction pour l'echanger avec sa voisine.|"
            + "Dann druecke eine Richtung, um ihn mit dem Nachbarn zu tauschen.|"
            + "Poi premi una direzione per scambiarla con la vicina.",
        "Lines of three or more vanish and score points.|Las lineas de tres o mas desaparecen y dan puntos.|"
            + "Les lignes de trois ou plus disparaissent et rapportent des points.|"
            + "Reihen aus drei oder mehr verschwinden und bringen Punkte.|"
            + "Le file di tre o piu spariscono e danno punti.",
        "Fill the bar to reach the next level. Good luck!|Llena la barra para pasar de nivel. Suerte!|"
            + "Remplissez la barre pour passer au niveau suivant. Bonne chance!|"
            + "Fuelle den Balken fuer das naechste Level. Viel Glueck!|"
            + "Riempi la barra per passare al livello successivo. Buona fortuna!",
        "In Timed mode the bar empties over time.|En Contrarreloj la barra se vacia con el tiempo.|"
            + "En mode Chrono la barre se vide avec le temps.|Im Spiel auf Zeit leert sich der Balken mit der Zeit.|"
            + "Nel modo A tempo la barra si svuota col tempo.",
        "Score points to fill it up again.|Consigue puntos para volver a llenarla.|"
            + "Marquez des points pour la remplir.|Punkte fuellen ihn wieder auf.|Fai punti per riempirla di nuovo.",
        "When the bar is empty, the game is over.|Si la barra se vacia, la partida termina.|"
            + "Quand la barre est vide, la partie est finie.|Ist der Balken leer, ist das Spiel vorbei.|"
            + "Quando la barra e vuota, la partita finisce.",
        "Long lines and cascades fill it faster.|Las lineas largas y las cascadas la llenan mas rapido.|"
            + "Les longues lignes et les cascades la remplissent plus vite.|"
            + "Lange Reihen und Kaskaden fuellen ihn schneller.|File lunghe e cascate la riempiono piu in fretta.",
        "Tip (|Paso (|Etape (|Tipp (|Passo (",
        "Goal|Objetivo|But|Ziel|Scopo",
        "Controls|Controles|Commandes|Steuerung|Comandi",                                  // 60
        "Scoring|Puntuacion|Points|Wertung|Punteggio",
        "Hints|Pistas|Indices|Hinweise|Suggerimenti",
        "Pause|Pausa|Pause|Pause|Pausa",
        "Swap two neighbouring tiles to make a line of three or more tiles of the same colour. "
            + "The line vanishes and new tiles fall in.|"
            + "Cambia dos fichas vecinas para formar una linea de tres o mas fichas del mismo color. "
            + "La linea desaparece y caen fichas nuevas.|"
            + "Echangez deux pieces voisines pour former une ligne de trois pieces ou plus de meme couleur. "
            + "La ligne disparait et de nouvelles pieces tombent.|"
            + "Tausche zwei benachbarte Steine, um eine Reihe aus drei oder mehr gleichfarbigen Steinen zu bilden. "
            + "Die Reihe verschwindet und neue Steine fallen nach.|"
            + "Scambia due tessere vicine per formare una fila di tre o piu tessere dello stesso colore. "
            + "La fila sparisce e cadono nuove tessere.",
        "Arrow keys or 2, 4, 6, 8 move the cursor. Select or 5 picks up a tile, then a direction swaps it. "
            + "The right soft key opens the menu.|"
            + "Las flechas o 2, 4, 6, 8 mueven el cursor. Elegir o 5 coge una ficha y una direccion la cambia. "
            + "La tecla derecha abre el menu.|"
            + "Les fleches ou 2, 4, 6, 8 deplacent le curseur. Choisir ou 5 prend une piece, puis une direction "
            + "l'echange. La touche droite ouvre le menu.|"
            + "Pfeiltasten oder 2, 4, 6, 8 bewegen den Cursor. Waehlen oder 5 nimmt einen Stein, eine Richtung "
            + "tauscht ihn. Die rechte Taste oeffnet das Menue.|"
            + "Le frecce o 2, 4, 6, 8 muovono il cursore. Scegli o 5 prende una tessera, poi una direzione la "
            + "scambia. Il tasto destro apre il menu.",
        "Score points to fill the bar. A full bar takes you to the next level. The game ends when no move is left.|"
            + "Consigue puntos para llenar la barra. Con la barra llena pasas de nivel. "
            + "La partida termina si no quedan jugadas.|"
            + "Marquez des points pour remplir la barre. Une barre pleine fait passer au niveau suivant. "
            + "La partie finit quand aucun coup n'est possible.|"
            + "Punkte fuellen den Balken. Ist er voll, geht es ins naechste Level. "
            + "Das Spiel endet, wenn kein Zug mehr moeglich ist.|"
            + "Fai punti per riempire la barra. Con la barra piena passi al livello successivo. "
            + "La partita finisce se non restano mosse.",
        "The bar empties over time. Score points to fill it. A full bar takes you to the next level. "
            + "The game ends when the bar is empty.|"
            + "La barra se vacia con el tiempo. Consigue puntos para llenarla. Con la barra llena pasas de nivel. "
            + "La partida termina si se vacia.|"
            + "La barre se vide avec le temps. Marquez des points pour la remplir. Une barre pleine fait passer "
            + "au niveau suivant. La partie finit quand elle est vide.|"
            + "Der Balken leert sich mit der Zeit. Punkte fuellen ihn. Ist er voll, geht es ins naechste Level. "
            + "Ist er leer, endet das Spiel.|"
            + "La barra si svuota col tempo. Fai punti per riempirla. Con la barra piena passi al livello "
            + "successivo. La partita finisce se si svuota.",
        "Longer lines, cascades and higher levels give more points.|"
            + "Lineas mas largas, cascadas y niveles altos dan mas puntos.|"
            + "Les lignes longues, les cascades et les niveaux eleves rapportent plus de points.|"
            + "Laengere Reihen, Kaskaden und hoehere Level bringen mehr Punkte.|"
            + "File piu lunghe, cascate e livelli alti danno piu punti.",
        "If you wait, a possible move is shown.|Si esperas, se muestra una jugada posible.|"
            + "Si vous attendez, un coup possible est montre.|Wenn du wartest, wird ein moeglicher Zug gezeigt.|"
            + "Se aspetti, viene mostrata una mossa possibile.",
        "The game is saved when you open the menu. Choose the same mode later to continue it.|"
            + "La partida se guarda al abrir el menu. Elige el mismo modo mas tarde para continuarla.|"
            + "La partie est sauvee quand vous ouvrez le menu. Choisissez le meme mode plus tard pour la continuer.|"
            + "Beim Oeffnen des Menues wird das Spiel gesichert. Waehle spaeter denselben Modus, um weiterzuspielen.|"
            + "La partita viene salvata quando apri il menu. Scegli lo stesso modo piu tardi per continuarla.",  // 70
    };

    /** Text packages per language, in the column order of TEXTS: en, es, fr, de, it. */
    static final int[] TEXT_PACKAGES = {32, 37, 42, 1, 47};

    // ---------------------------------------------------------------- the packages

    static void content() {
        // Split with limit -1 so empty trailing columns are kept; column lang fills package
        // TEXT_PACKAGES[lang], giving five packages of 71 texts without parents.
        for (int lang = 0; lang < 5; lang++) {
            Object[] v = new Object[TEXTS.length];
            for (int k = 0; k < v.length; k++) v[k] = text(TEXTS[k].split("\\|", -1)[lang]);
            pkg(TEXT_PACKAGES[lang], par(), v);
        }

        // 5: menu header band
        pkg(5, par(), is(0, 0, 176, 24, fill(8, 8, 0x003080), "tiled"));

        // 6: text-cursor art (CutsceneScene): mark, caps, intro timeline of four sprites
        O mark = img(5, 5, true, new int[] {CLEAR, 0x7B96AD}, (x, y) -> Math.abs(x - 2) + Math.abs(y - 2) <= 2 ? 1 : 0);
        // cap is listed twice in package 6, so value 2 is written as a reference to value 1.
        O cap = fill(3, 9, 0x7B96AD);
        O[] curTrack = new O[4], curRec = new O[4], curSprite = new O[4];
        for (int i = 0; i < 4; i++) {
            curTrack[i] = trCur();
            curSprite[i] = is(0, 0, 5, 5, mark, "hidden");
            // Each record ties one hidden sprite to its own track.
            curRec[i] = wf(curSprite[i], 1, true, curTrack[i]);
        }
        // The group at value 3 writes the four records in place, with their sprites and tracks
        // inside them, so values 4 to 15 are all references.
        pkg(6, par(), mark, cap, cap, eg((Object[]) curRec), curTrack[0], curTrack[1], curTrack[2], curTrack[3],
                curRec[0], curRec[1], curRec[2], curRec[3], curSprite[0], curSprite[1], curSprite[2], curSprite[3]);

        // 7: sounds, one note each (null: no sound)
        Object[] sounds = new Object[30];
        // Slots 5, 13, 14 and 15 stay null; any other n gets note 48 + n, so n = 0 is note 48.
        for (int n = 0; n < 30; n++) if (n != 5 && (n < 13 || n > 15)) sounds[n] = midi(48 + n);
        pkg(7, par(), sounds);

        // 8: fonts (white, yellow, grey) and the list arrows
        int[] g = new int[95 * 8];
        for (int c = 32; c < 127; c++)
            System.arraycopy(new int[] {5 * ((c - 32) % 16), 7 * ((c - 32) / 16), 5, 7, 0, 0, 5, c}, 0, g, 8 * (c - 32), 8);
        // The glyph frames are written inside layout once, and the one layout object is shared by
        // the three fonts of package 8, so the later fonts reference it.
        O glyphs = frames(g), layout = new O(9).loc(10, glyphs).i32(98).ps(7);
        O arrows = img(27, 18, true, new int[] {CLEAR, WHITE, YELLOW, GREY}, (x, y) -> {
            int f = x / 9, cx = x % 9, dy = Math.abs(y % 9 - 4);
            // The upper nine rows draw a triangle whose tip is at column 2 of the middle row, and
            // the lower nine one whose tip is at column 6; frame f across uses colour f + 1:
            // white, yellow or grey.
            boolean in = y < 9 ? 2 + dy <= cx && cx <= 6 : 2 <= cx && cx <= 6 - dy;
            return in ? f + 1 : 0;
        });
        int[] al = new int[24], ar = new int[24];
        for (int f = 0; f < 3; f++) {
            // Left arrow frames come from the upper row and right arrow frames from the lower one,
            // one per colour.
            System.arraycopy(new int[] {9 * f, 0, 9, 9, 0, 0, 9, 9}, 0, al, 8 * f, 8);
            System.arraycopy(new int[] {9 * f, 9, 9, 9, 0, 0, 9, 9}, 0, ar, 8 * f, 8);
        }
        // Value 0 is null, 1 to 3 are the fonts referenced as F1 to F3, and 4 and 5 are the arrow
        // sheets that arrow() references; the second sheet references the shared arrow image.
        pkg(8, par(), null, font(layout, glyphs, WHITE), font(layout, glyphs, YELLOW), font(layout, glyphs, GREY),
                ss(frames(al), arrows), ss(frames(ar), arrows));

        // 10: menu frame (PageFlipper): page view, panel, side view, page-flip images, title view, soft-key slide
        O nine = nineSlice(), page0 = fill(9, 9, 0x6080C0), pageView = wc(0, 24, 176, 170, ""), soft = tr(2, 1, 0, 0, 0, 16, 200, 0, 0);
        O panel = img(9, 9, false, new int[] {0x0080C0, 0x002060}, (x, y) -> x >= 3 && x <= 5 && y >= 3 && y <= 5 ? 1 : 0);
        // Values 0 to 7 are null; nine is shared by two sheets, page0 appears both inside a sheet
        // and as its own value, and soft is listed twice, so each is written once and then
        // referenced.
        pkg(10, par(), null, null, null, null, null, null, null, null,
                pageView, ss(nine, panel), wc(0, 24, 176, 170, ""), ss(nine, page0),
                page0, fill(9, 9, 0x4060A0), fill(9, 9, 0x204080), fill(9, 9, 0x002060),
                wc(0, 0, 176, 208, "", cb(0, 0, 176, 208, 0, 0, 64, ""), pageView), eg(), soft, soft, eg());

        // 11: tutorial overlay: frame, inner frame, step text, text area, step texts, labels, title
        O stepText = tb(0, 15, 140, 7, "", F1, C, "wrap"), stepTitle = tb(3, 4, 140, 7, "", F2, C, "");
        O area = wc(3, 15, 140, 74, "", stepText), inner = wc(3, 3, 146, 89, "", stepTitle, area);
        O frame = wc(0, 0, 152, 95, "", inner);
        // Values 0 to 4 are the overlay containers and texts, and 5 to 14 are the ten step texts,
        // 48 to 57; 25 values in all.
        List<Object> v11 = new ArrayList<>(List.of(wc(12, 17, 152, 95, "", frame), frame, inner, stepText, area));
        for (int k = 48; k <= 57; k++) v11.add(T(k));
        v11.addAll(Arrays.asList(null, T(9), T(6), text(""), T(10), T(10), T(58), text("/"), null, stepTitle));
        pkg(11, par(8, 1), v11.toArray());

        // 12: soft-key labels (BattleStage, SettingsScreen)
        pkg(12, par(1), T(0), T(1), T(2), T(3), null, null, null, null, null, T(5));

        // 14: About
        O version = tb(0, 0, 160, 7, T(38), F2, C, ""), about = tb(0, 20, 160, 7, T(39), F1, C, "wrap");
        O aboutArea = wc(0, 0, 160, 150, "clip", version, about);
        // The version line and the about text are both items and children of the clipped area.
        O aboutList = list(15, 8, 40, 160, 150, "", true, null, null, aboutArea, new Object[] {version, about}, aboutArea);
        O top14 = skl("", 0, "off"), bottom14 = skr(T(1), 1);
        pkg(14, par(8, 1), wc(0, 0, 176, 208, "", title(T(16)), aboutList, top14, bottom14),
                aboutList, top14, bottom14, version, text(""));

        // These define packages 15 and 16; content order does not change data.0, because main
        // writes entries by id.
        board();
        gameScreen();

        // 17, 18, 20: pause menu, main menu, game-mode menu
        menu(17, T(20), 60, skl(T(4), 4, ""), skr(T(1), 22), row(0, T(21), 22), row(1, T(12), 2));
        // The main menu's soft keys carry actions 4 and 6, and its seven rows actions 21, 86, 16,
        // 15, 14, 0 and 6.
        menu(18, T(12), 40, skl(T(4), 4, ""), skr(T(7), 6), row(0, T(10), 21), row(1, T(13), 86), row(2, T(14), 16),
                row(3, T(15), 15), row(4, T(16), 14), row(5, T(17), 0), row(6, T(7), 6));
        menu(20, T(10), 60, skl(T(4), 4, ""), skr(T(1), 1), row(0, T(18), 84), row(1, T(19), 85));

        // 19: options: sound (On/Off list), language, tutorial
        O values = hlist(108, 0, 60, 11, hitem(0, 60, T(23)), hitem(1, 60, T(24)));
        // The same values list is the row's target and its second child.
        O r0 = tc(0, 0, 176, 15, 6, 5, "", values, tb(8, 4, 96, 7, T(22), F1, L, ""), values);
        // Rows 1 and 2 each get their own hidden, empty list from noValues.
        O r1 = tc(0, 15, 176, 15, 6, 10, "", null, tb(8, 4, 96, 7, T(25), F1, L, ""), noValues());
        O r2 = tc(0, 30, 176, 15, 6, 25, "", null, tb(8, 4, 96, 7, T(26), F1, L, ""), noValues());
        O options = vlist(44, r0, r1, r2), top19 = skl(T(4), 4, ""), bottom19 = skr(T(1), 17);
        pkg(19, par(8, 1), wc(0, 0, 176, 208, "", title(T(14)), options, top19, bottom19), options, top19, bottom19);

        // 21: help: topic list, topic view, titles, topic texts
        int[] topic = {59, 60, 18, 19, 61, 62, 63};
        O[] rows = new O[7], bodies = new O[7];
        for (int i = 0; i < 7; i++) {
            rows[i] = row(i, T(topic[i]), 0);
            bodies[i] = tb(0, 0, 160, 7, T(64 + i), F1, L, "wrap hidden");
        }
        O topics = vlist(36, rows), topicArea = wc(0, 0, 160, 150, "clip", (Object[]) bodies);
        // The topic view starts hidden, with only bodies[0] as an item while all seven bodies are
        // children of the area.
        O topicView = list(15, 8, 36, 160, 150, "hidden", true, null, null, topicArea, new Object[] {bodies[0]}, topicArea);
        O top21 = skl(T(4), 4, ""), bottom21 = skr(T(1), 1);
        // Values 0 to 6 are the screen parts and two texts, 7 to 13 the topic titles and 14 to 20
        // the bodies: 21 in all.
        List<Object> v21 = new ArrayList<>(List.of(wc(0, 0, 176, 208, "", title(T(15)), topics, topicView, top21, bottom21),
                topics, top21, bottom21, topicView, T(15), T(4)));
        for (int t : topic) v21.add(T(t));
        v21.addAll(List.of(bodies));
        pkg(21, par(8, 1), v21.toArray());

        // 22: high scores: Classic/Timed tabs over a table of rank, name, score
        O[] rank = new O[5], name = new O[5], score = new O[5];
        List<Object> cells = new ArrayList<>();
        for (int r = 0; r < 5; r++) {
            // Each row is 15 px below the last: rank 1 to 5 at x 0, the empty name 96 px wide at x
            // 14, and the score right-aligned in 48 px at x 112.
            cells.add(rank[r] = tb(0, 15 * r, 12, 7, "" + (r + 1), F1, L, ""));
            cells.add(name[r] = tb(14, 15 * r, 96, 7, "", F1, L, ""));
            cells.add(score[r] = tb(112, 15 * r, 48, 7, "", F1, R, ""));
        }
        O table = wc(0, 0, 160, 60, "clip", cells.toArray());
        // Items are ordered names, scores, ranks, the order in which the game's item panels are
        // read.
        List<Object> items = new ArrayList<>(List.of(name));
        items.addAll(List.of(score));
        items.addAll(List.of(rank));
        O tableList = list(15, -30, 22, 160, 60, "", true, null, null, table, items.toArray(), table);
        O tab0 = tc(0, 0, 100, 15, 1, 0, "", tableList, tb(0, 4, 100, 7, T(18), F1, C, ""));
        O tab1 = tc(100, 0, 100, 15, 1, 0, "", tableList, tb(0, 4, 100, 7, T(19), F1, C, ""));
        // no code lays out the tab arrows: they sit at the ends of the 100 px tab area
        O left = arrow(4, 0, 0), right = arrow(5, 0, 91), tabArea = wc(0, 0, 100, 15, "clip", tab0, tab1);
        // Both tabs target tableList, which is also the tab list's first child.
        O tabs = list(19, 38, 30, 100, 15, "", false, right, left, tabArea, new Object[] {tab0, tab1}, tableList, left, right, tabArea);
        // The left soft key offers Reset with action 92; the right offers Back with action 2.
        O top22 = skl(T(8), 92, ""), bottom22 = skr(T(1), 2);
        List<Object> v22 = new ArrayList<>(List.of(wc(0, 0, 176, 208, "", title(T(13)), tabs, top22, bottom22),
                tabs, top22, bottom22, table, tableList));
        v22.addAll(List.of(name));
        v22.addAll(List.of(score));
        pkg(22, par(8, 1), v22.toArray());

        // 23: dialogs (BattleStage): title, message, Yes/No choice; texts chosen by index
        O dlgTitle = tb(0, 8, 176, 7, "", F2, C, ""), message = tb(0, 0, 152, 7, "", F1, C, "wrap");
        O msgArea = wc(0, 0, 152, 45, "clip", message);
        O msgList = list(15, 4, 4, 152, 45, "", true, null, null, msgArea, new Object[] {message}, msgArea);
        O yesText = tb(0, 4, 150, 7, "", F1, C, ""), noText = tb(0, 4, 150, 7, "", F1, C, "");
        O yes = tc(0, 0, 150, 15, 1, 0, "", null, yesText), no = tc(150, 0, 150, 15, 1, 0, "", null, noText);
        O choice = hlist(5, 52, 150, 0, yes, no), panel23 = wc(8, 50, 160, 75, "", msgList, choice);
        O top23 = skl("", 0, ""), bottom23 = skr("", 0);
        // Values 14 and 15 are No and Yes, followed by Saved game, its question, High scores, the
        // reset question, Tutorial and the tutorial question: 22 values.
        pkg(23, par(8, 1), wc(0, 0, 176, 208, "", dlgTitle, panel23, top23, bottom23), choice, top23, bottom23,
                msgList, dlgTitle, message, yes, no, yesText, noText, null, null, panel23,
                T(3), T(2), T(27), T(28), T(13), T(29), T(26), T(30));

        // 24: name entry (T9 field with a caret)
        O nameField = container(20, 28, 100, 120, 11, "", 0).obj(-59, cb(0, 2, 1, 7, 255, 255, 255, "hidden"))
                .obj(14, tb(0, 2, 120, 7, "", F1, C, "")).ps(10).bool(true).bool(false).bool(false);
        // The left soft key is OK with action 13, the right Back with action 1.
        O top24 = skl(T(0), 13, ""), bottom24 = skr(T(1), 1);
        pkg(24, par(8, 1), wc(0, 0, 176, 208, "", title(T(36)), tb(0, 70, 176, 7, T(37), F1, C, ""), nameField, top24, bottom24),
                nameField, top24, bottom24, T(1), T(11));

        // 25: statistics: title, four label/value lines
        O stTitle = tb(0, 8, 176, 7, T(31), F2, C, "");
        O[] stValue = new O[4];
        List<Object> lines = new ArrayList<>();
        for (int k = 0; k < 4; k++) {
            lines.add(tb(0, 15 * k, 80, 7, T(32 + k), F1, L, ""));
            // Value boxes start empty, are right-aligned in F2 beside labels 32 to 35, and are
            // values 5 to 8 of the package.
            lines.add(stValue[k] = tb(80, 15 * k, 48, 7, "", F2, R, ""));
        }
        O stats = wc(24, 50, 128, 60, "", lines.toArray()), top25 = skl("", 0, "off"), bottom25 = skr(T(6), 2);
        pkg(25, par(8, 1), wc(0, 0, 176, 208, "", stTitle, stats, top25, bottom25), stats, top25, bottom25, stTitle,
                stValue[0], stValue[1], stValue[2], stValue[3], T(31));

        // 26, 27: splash
        pkg(26, par(8), splash(0, 0, 0, F1), splash(0, 0, 64, F2));
        pkg(27, par(8), splash(0, 48, 128, F2), null, eg(), eg());

        // 31: language menu (language-neutral texts)
        O prompt = tb(4, 30, 168, 7, "Language / Idioma / Langue / Sprache / Lingua", F2, C, "wrap");
        // Plain strings rather than T refs, so package 31 needs only parent 8 and shows the same
        // in every language; the rows carry actions 79 to 83.
        O langs = vlist(70, row(0, "English", 79), row(1, "Francais", 80), row(2, "Italiano", 81),
                row(3, "Espanol", 82), row(4, "Deutsch", 83));
        O top31 = skl("OK", 4, ""), bottom31 = skr("", 0);
        pkg(31, par(8), wc(0, 0, 176, 208, "", prompt, langs, top31, bottom31), langs, top31, bottom31, prompt);
    }

    /** The hidden, empty value list of an options row without values. */
    static O noValues() {
        O up = tc(0, 3, 9, 9, 3, 0, "", null), down = tc(0, 3, 9, 9, 3, 0, "", null), area = wc(0, 0, 60, 15, "");
        // up and down are childless toggles; the list itself is hidden and has no items.
        return list(19, 108, 0, 60, 15, "hidden", false, down, up, area, new Object[0], up, down, area);
    }

    static O splash(int r, int g, int b, Ref font) {
        // A full-screen colour box, then the title centred at y 100.
        return wc(0, 0, 176, 208, "", cb(0, 0, 176, 208, r, g, b, ""), tb(0, 100, 176, 7, "TILE MATCH", font, C, ""));
    }

    /** 15: board assets: cursor, tiles, hint, tracks, message box, messages, level-clear effect. */
    static void board() {
        int[] cf = new int[36 * 8];
        for (int f = 0; f < 36; f++) {
            // 36 frames: the first four are 2 x 2 and the rest 4 x 4, all at (0, 0) of the 4 x 4
            // cursor image.
            int s = f < 4 ? 2 : 4;
            System.arraycopy(new int[] {0, 0, s, s, 0, 0, s, s}, 0, cf, 8 * f, 8);
        }
        O cursorFrames = frames(cf), nine = nineSlice(), holder = wc(0, 0, 22, 22, "");
        // boxB leaves its 3 x 3 centre clear, while boxF fills the same centre with its second
        // colour.
        O boxB = img(9, 9, true, new int[] {CLEAR, 0x0080C0}, (x, y) -> x >= 3 && x <= 5 && y >= 3 && y <= 5 ? 0 : 1);
        O boxF = img(9, 9, false, new int[] {0x0080C0, 0x002060}, (x, y) -> x >= 3 && x <= 5 && y >= 3 && y <= 5 ? 1 : 0);
        // tiles: red, green, blue, yellow, magenta, cyan, orange; 8 = white (highlight border, burst)
        O tiles = img(68, 119, true, new int[] {CLEAR, 0xDC0000, 0x00B400, 0x2850FF, 0xF0DC00, 0xC800C8, 0x00C8C8, 0xFF8000, WHITE},
                (x, y) -> {
                    // Column x / 17 picks the art and row c = y / 17 the colour. Column 0 is the
                    // tile inset 1 px; column 1 is the full tile with a white (index 8) border;
                    // columns 2 and 3 draw only in row 0, an 11 x 11 and a 5 x 5 white square.
                    // Example (20, 35): column 1, c = 2, rx 3, ry 1, giving index 3.
                    int c = y / 17, rx = x % 17, ry = y % 17;
                    switch (x / 17) {
                        case 0: return rx >= 1 && rx <= 15 && ry >= 1 && ry <= 15 ? c + 1 : 0;
                        case 1: return rx == 0 || rx == 16 || ry == 0 || ry == 16 ? 8 : c + 1;
                        case 2: return c == 0 && rx >= 3 && rx <= 13 && ry >= 3 && ry <= 13 ? 8 : 0;
                        default: return c == 0 && rx >= 6 && rx <= 10 && ry >= 6 && ry <= 10 ? 8 : 0;
                    }
                });
        Object[] tile = new Object[7];
        for (int c = 0; c < 7; c++)
            tile[c] = ss(frames(0, 17 * c, 17, 17, 0, 0, 17, 17, 17, 17 * c, 17, 17, 0, 0, 17, 17,
                    34, 0, 17, 17, 0, 0, 17, 17, 51, 0, 17, 17, 0, 0, 17, 17, 0, 0, 0, 0, 0, 0, 0, 0), tiles);
        // Row y covers |x - 3| <= 3 - y, so row 0 is 7 px wide and row 3 a single pixel.
        O hint = is(0, 0, 7, 4, img(7, 4, true, new int[] {CLEAR, WHITE}, (x, y) -> Math.abs(x - 3) <= 3 - y ? 1 : 0), "hidden");
        // bob has loop 500 and keys (0, 0) at 0 and (0, -3) at 250; size holds (22, 22) at both
        // keys.
        O bob = tr(2, 1, 500, 0, 0, 0, 250, 0, -3), size = tr(2, 1, 0, 0, 22, 22, 300, 22, 22);
        // Eight offsets of 2 or 3 px, one per shake track.
        int[][] shake = {{-2, -2}, {-3, 0}, {-2, 2}, {0, -3}, {0, 3}, {2, -2}, {3, 0}, {2, 2}};
        // Values 0 to 9: holder, the white and yellow cursor sheets, F2, the back and front box
        // sheets and four nulls.
        List<Object> v = new ArrayList<>(Arrays.asList(holder, ss(cursorFrames, fill(4, 4, WHITE)), ss(cursorFrames, fill(4, 4, YELLOW)),
                ref(8, 2), ss(nine, boxB), ss(nine, boxF), null, null, null, null));
        v.addAll(List.of(tile));
        // Values 17 to 21; bob is shared by three waveforms and written in place only in the
        // first.
        v.addAll(List.of(tr(1, 0, 400, 0, 1, 200, 0), tr(1, 0, 600, 0, 1, 300, 0), wf(hint, 1, true, bob), wf(null, 0, false, bob), hint));
        for (int[] d : shake) v.add(trShake(d[0], d[1]));
        v.addAll(Arrays.asList(tr(1, 0, 0, 0, 2, 77, 3, 154, 4), null, tr(1, 0, 0, 0, 0, 100, 1, 200, 0), null, null,
                tb(0, 0, 160, 7, "", F1, C, "wrap hidden")));
        // Texts 41 to 47 become values 36 to 42.
        for (int k = 41; k <= 47; k++) v.add(T(k));
        v.addAll(Arrays.asList(eg(), wf(null, 0, false, bob),
                tr(2, 1, 0, 0, 0, 0, 1500, 0, 208), tr(1, 0, 0, 0, 0, 1500, 0),
                tr(2, 1, 0, 0, 0, 0, 300, 0, -6, 625, 0, 208), tr(1, 0, 0, 0, 1, 100, 0),
                wf(null, 1, false, tr(2, 1, 0, 0, 0, 0, 2000, 0, 152)), wf(null, 5, false, tr(1, 0, 0, 0, 1, 2000, 0)),
                eg(wf(holder, 2, false, size)), size));
        pkg(15, par(8, 1), v.toArray());
    }

    /** 16: the game screen: score and level boxes, board, level bar, swap and pop-up tracks. */
    static void gameScreen() {
        int[] bf = new int[42 * 8];
        for (int f = 0; f < 42; f++) {
            // Frames 0 to 13 are the 100 x 7 outline; frame 14 is at x 100, 15 to 18 at 102, 19 to
            // 27 at 104 and 28 to 41 at 106, each 2 x 7.
            int[] fr = f < 14 ? new int[] {0, 0, 100, 7, 0, 0, 100, 7} : new int[] {f < 15 ? 100 : f < 19 ? 102 : f < 28 ? 104 : 106, 0, 2, 7, 0, 0, 2, 7};
            System.arraycopy(fr, 0, bf, 8 * f, 8);
        }
        O bar = ss(frames(bf), img(108, 7, false, new int[] {0x282828, 0xA0A0A0, 0x00C800, 0x96FF96, 0xE60000, WHITE},
                (x, y) -> x < 100 ? (x == 0 || x == 99 || y == 0 || y == 6 ? 1 : 0) : 2 + (x - 100) / 2));
        // The tiled fill starts 0 px wide on frame 14; the cursor uses frame 28.
        O base = an(-1, 0, 100, 7, bar, 0, ""), fill = an(2, 0, 0, 7, bar, 14, "tiled");
        O fill2 = an(2, 0, 0, 7, bar, 14, "tiled hidden"), cursor = an(2, 0, 2, 7, bar, 28, ""), icon = an(0, 0, 2, 7, bar, 28, "hidden");
        O levelBar = wc(40, 180, 96, 7, "", base, fill, fill2, cursor, icon);
        O score = tb(44, 3, 56, 7, "0", F2, L, ""), level = tb(46, 3, 20, 7, "1", F2, L, "");
        O scoreBox = wc(1, 1, 103, 12, "", tb(3, 3, 40, 7, T(32), F1, L, ""), score);
        O levelBox = wc(106, 1, 69, 12, "", tb(3, 3, 40, 7, T(40), F1, L, ""), level);
        O cells = wc(0, 0, 154, 156, ""), grid = wc(12, 17, 154, 156, "clip", cells), boardFrame = wc(9, 14, 160, 162, "");
        O top = skl("", 0, ""), bottom = skr(T(6), 18);
        O root = wc(0, 0, 176, 208, "", wc(0, 0, 176, 194, "", boardFrame, scoreBox, levelBox, grid, levelBar), top, bottom);
        // Values 12 to 15 are the swap tracks for the four directions, 16 to 19 the trBad tracks,
        // and 20 the track rising 20 px over 999; 26 values in all.
        pkg(16, par(8, 1), root, grid, top, bottom, cells, score, levelBar, fill, fill2, icon, cursor, base,
                trSwap(-19, 0), trSwap(19, 0), trSwap(0, -19), trSwap(0, 19),
                trBad(19, 0), trBad(-19, 0), trBad(0, 19), trBad(0, -19),
                tr(2, 1, 0, 0, 0, 0, 999, 0, -20), boardFrame, scoreBox, levelBox, eg(), level);
    }

    /** One note (48 + id), 96 ticks at 96 per quarter: a 34-byte format-0 MIDI file. */
    static O midi(int note) {
        // Header: MThd, length 6, format 0, one track, division 0x60 = 96. The 12-byte track is
        // note on at velocity 100, note off after 96 ticks, and end of track: 14 + 8 + 12 = 34
        // bytes.
        byte[] m = new Out().raw("MThd".getBytes()).i32(6).u8(0).u8(0).u8(0).u8(1).u8(0).u8(0x60)
                .raw("MTrk".getBytes()).i32(12).raw(new byte[] {0, (byte) 0x90, (byte) note, 100, 0x60, (byte) 0x80, (byte) note, 0,
                        0, (byte) 0xFF, 0x2F, 0}).bytes();
        // The tag 22 object carries the byte count, then the file.
        return new O(22).i32(m.length).raw(m);
    }

    // ---------------------------------------------------------------- serializer

    static final class Out {
        final ByteArrayOutputStream b = new ByteArrayOutputStream();
        Out u8(int v) { b.write(v); return this; }
        /**
         * Big-endian; u8 keeps the low 8 bits because ByteArrayOutputStream.write writes only the
         * low byte.
         */
        Out i32(int v) { return u8(v >>> 24).u8(v >>> 16).u8(v >>> 8).u8(v); }
        Out raw(byte[] d) { b.writeBytes(d); return this; }
        /** Packed short: 7 bits per byte, bit 0 = another byte follows. */
        Out ps(int v) {
            // The range check covers both signed and unsigned 16-bit values; the three-byte form
            // keeps only 16 bits.
            if (v < -32768 || v > 65535) throw new IllegalArgumentException("packed short out of range: " + v);
            // One byte, bit 0 clear: 5 gives 0x0A and -1 gives 0xFE.
            if (v >= -64 && v <= 63) return u8(v << 1 & 0xFE);
            // Low 7 bits with the continue bit, then bits 7 to 13: 200 gives 0x91, then 0x02.
            if (v >= -8192 && v <= 8191) return u8((v & 0x7F) << 1 | 1).u8((v >> 7 & 0x7F) << 1);
            // The third byte carries bits 14 and 15 and no continue bit.
            return u8((v & 0x7F) << 1 | 1).u8((v >> 7 & 0x7F) << 1 | 1).u8((v >> 14 & 3) << 1);
        }
        byte[] bytes() { return b.toByteArray(); }
    }

    // state of the entry being written
    static Pkg cur;
    /**
     * Maps each object of the current entry to its own index, given in the order of first write,
     * nested objects included; its size at the end is the object count written in the header.
     */
    static Map<Object, Integer> slots;
    /**
     * Holds objects whose body is still being written, so a reference back to one of them throws
     * instead of pointing at an unfinished object.
     */
    static Set<Object> open;
    /**
     * Persists across entries, so an O reached from two packages throws.
     */
    static final Map<Object, Integer> OWNER = new IdentityHashMap<>();

    static byte[] entry(Pkg p) {
        Out o = new Out();
        // A missing id still gets a 13-byte entry: byte 0 and zero parents, values and objects.
        if (p == null) return o.u8(0).i32(0).i32(0).i32(0).bytes();
        cur = p;
        slots = new IdentityHashMap<>();
        open = Collections.newSetFromMap(new IdentityHashMap<>());
        Out body = new Out();
        // Each value is written with hint 0 as a tagged object, so any tag is accepted at the top
        // level.
        for (Object v : p.values) write(body, v, 0, true);
        // Entry header: a byte 0, the parent count, the parents as packed shorts, then the value
        // count and the object count, followed by the body.
        o.u8(0).i32(p.parents.length);
        for (int id : p.parents) o.ps(id);
        return o.i32(p.values.length).i32(slots.size()).raw(body.bytes()).bytes();
    }

    static void write(Out o, Object v, int hint, boolean global) {
        // Packed 1 means null, 0 starts an object written in place, and 2 + n refers to index n in
        // the combined numbering.
        if (v == null) { o.ps(1); return; }
        if (v instanceof Ref r) {
            int base = 0;
            for (int id : cur.parents) {
                // Parent 1 is measured through package 32; the other text packages come from the
                // same TEXTS rows, so their sizes and tags match.
                Pkg parent = PKGS.get(id == 1 ? 32 : id);
                if (id == r.pkg()) {
                    check(((O) parent.values[r.idx()]).tag, hint, global, v);
                    // Example in par(8, 1): T(10) is written as 2 + 6 + 10 = 18.
                    o.ps(2 + base + r.idx());
                    return;
                }
                base += parent.values.length;
            }
            throw new IllegalStateException("package " + cur.id() + ": " + r + " is not a parent value");
        }
        O x = (O) v;
        check(x.tag, hint, global, v);
        Integer s = slots.get(x);
        if (s != null) {
            if (open.contains(x)) throw new IllegalStateException("package " + cur.id() + ": reference to an unfinished object");
            int base = 0;
            for (int id : cur.parents) base += PKGS.get(id == 1 ? 32 : id).values.length;
            // The package's own objects come after every parent value: with par(8, 1), slot s is
            // written as 2 + 6 + 71 + s.
            o.ps(2 + base + s);
            return;
        }
        // The first package to write an object owns it.
        if (OWNER.getOrDefault(x, cur.id()) != cur.id()) throw new IllegalStateException("object shared by packages " + OWNER.get(x) + " and " + cur.id());
        OWNER.put(x, cur.id());
        o.ps(0);
        // Fixed-tag fields write no tag, because the reader already knows the type.
        if (global) o.ps(x.tag);
        // The slot is taken before the body is written, so an object's number is lower than those
        // of the objects nested inside it.
        slots.put(x, slots.size());
        open.add(x);
        for (Object[] f : x.body) {
            int n = (Integer) f[1];
            switch ((Character) f[0]) {
                case 'i' -> o.i32(n);
                case 'p' -> o.ps(n);
                case 'b' -> o.u8(n);
                case 'r' -> o.raw((byte[]) f[2]);
                case 'g' -> write(o, f[2], n, true);
                // Local fields pass their int as the exact tag required.
                default -> write(o, f[2], n, false);
            }
        }
        // Removed only after the whole body, so a reference to an object from inside itself still
        // throws.
        open.remove(x);
    }

    /** The tag must fit the type the reader casts to (hint: 0 any, -1 Widget, -22 bitmap, -59 Sprite3, 13 container). */
    static void check(int tag, int hint, boolean global, Object what) {
        // The sprite types are tag 2 and tags 13 to 20.
        boolean sprite = tag == 2 || tag >= 13 && tag <= 20;
        // Fixed-tag fields must match exactly; tagged fields are checked by hint class. For
        // example, hint 13 accepts tags 13, 15, 16, 19 and 20.
        boolean ok = !global ? tag == hint : switch (hint) {
            case 0 -> true;
            case -1 -> sprite || tag == 5 || tag == 6;
            case -22 -> tag == 3 || tag == 12;
            case -59 -> sprite;
            case 13 -> tag == 13 || tag == 15 || tag == 16 || tag == 19 || tag == 20;
            default -> tag == hint;
        };
        if (!ok) throw new IllegalStateException("package " + cur.id() + ": tag " + tag + " where " + hint + " is read: " + what);
    }

    public static void main(String[] args) throws Exception {
        content();
        byte[][] e = new byte[ENTRIES][];
        // The header is i32 0, the i32 total, the packed entry count (one byte, since 52 <= 63)
        // and 52 four-byte offsets: 8 + 1 + 208 = 217 bytes.
        int header = 8 + 1 + 4 * ENTRIES, total = header;
        // Each id is looked up in PKGS; an id without a package gets the empty entry.
        for (int i = 0; i < ENTRIES; i++) total += (e[i] = entry(PKGS.get(i))).length;
        Out out = new Out().i32(0).i32(total).ps(ENTRIES);
        // Offsets are absolute: the first is 217, and each one after adds the previous entry's
        // length.
        for (int i = 0, at = header; i < ENTRIES; at += e[i++].length) out.i32(at);
        for (byte[] x : e) out.raw(x);
        // Without an argument the file goes into the current directory.
        Path dir = Path.of(args.length > 0 ? args[0] : ".");
        Files.createDirectories(dir);
        Files.write(dir.resolve("data.0"), out.bytes());
        System.out.println("data.0: " + total + " bytes, " + PKGS.size() + " packages");
    }
}
