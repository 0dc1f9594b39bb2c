/*
 * Plain holder of shared application objects and counters; the constructor creates only the
 * entries vector, which starts empty and grows by 32.
 */
package unnamed;

import ca.jamdat.flight.J2MEApp;

import java.util.Vector;

public final class AppContext {
  public Vector entries;
  public ResourceLoader loader;
  public Toggle audio;
  public int count;
  public NavigableContainer screen;
  public J2MEApp app;
  public DataStore dataStore;
  public int randomSeed;
  public AppContext(){
    this.entries = new Vector(0, 32);
  }
}
