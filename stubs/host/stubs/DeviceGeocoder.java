// Stand-in for the phone's geocoding service. Robolectric's Geocoder shadow keeps its answers on
// each Geocoder object, while the app makes a new one for every lookup; this shadow answers every
// Geocoder of the device from one list of known places: the nearest ones for a point, and the
// ones whose address holds the text for a name.
package stubs;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(Geocoder.class)
public class DeviceGeocoder {
  private static final List<Address> PLACES = new CopyOnWriteArrayList<>();

  /** A place the device's geocoder knows. */
  public static void add(String line, double latitude, double longitude) {
    Address place = new Address(Locale.forLanguageTag("es"));
    place.setAddressLine(0, line);
    place.setLatitude(latitude);
    place.setLongitude(longitude);
    PLACES.add(place);
  }

  @Implementation
  protected static boolean isPresent() {
    return true;
  }

  @Implementation
  protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
    List<Address> found = new ArrayList<>(PLACES);
    found.sort(Comparator.comparingDouble(place -> {
      float[] meters = new float[1];
      Location.distanceBetween(latitude, longitude, place.getLatitude(), place.getLongitude(), meters);
      return meters[0];
    }));
    return found.subList(0, Math.min(maxResults, found.size()));
  }

  @Implementation
  protected List<Address> getFromLocationName(String name, int maxResults) {
    List<Address> found = new ArrayList<>();
    for (Address place : PLACES) {
      if (found.size() < maxResults && place.getAddressLine(0).toLowerCase(Locale.ROOT)
          .contains(name.toLowerCase(Locale.ROOT))) {
        found.add(place);
      }
    }
    return found;
  }

  @Resetter
  public static void reset() {
    PLACES.clear();
  }
}
