/*
 * Holds only an enabled flag, with no behavior of its own.
 */
package unnamed;

public final class Toggle {

    public boolean enabled;

    public Toggle() {
    }
}
