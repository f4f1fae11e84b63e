package lu.dralera.maps;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric's geocoder answers no synchronous look-up: this one answers from the places that the tests feed.
 */
@Implements(Geocoder.class)
public class FedGeocoder
{

  /**
   * The map is static and shared by every test, so tests clear it in their setup.
   */
  public static final Map<String, Address> places = new HashMap<String, Address>();

  /**
   * Feeds the place that the given name leads to.
   */
  public static void feed(String locationName, String countryCode, double latitude, double longitude)
  {
    final Address address = new Address(Locale.FRANCE);
    address.setCountryCode(countryCode);
    address.setLatitude(latitude);
    address.setLongitude(longitude);
    places.put(locationName, address);
  }

  /**
   * Names are matched exactly as asked. The tests feed "Mamer, luxembourg" for a search of
   * "Mamer".
   */
  @Implementation
  protected List<Address> getFromLocationName(String locationName, int maxResults)
  {
    final List<Address> addresses = new ArrayList<Address>();
    // An unknown name, or a maxResults of zero or less, gives an empty list, never null.
    if (places.containsKey(locationName) == true && maxResults > 0)
    {
      addresses.add(places.get(locationName));
    }
    return addresses;
  }

}
