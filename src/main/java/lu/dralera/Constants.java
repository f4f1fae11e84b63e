package lu.dralera;

/**
 * Values shared by the whole application.
 */
public final class Constants
{

  /**
   * The host of the web services; switched per country by DraleraApplication.setWebServiceEnvironment().
   */
  public static String WEBSERVICES_HOST_URL = "http://mws.grocer.example";

  /**
   * The root of the web services, read at every call.
   */
  public static String WEBSERVICES_BASE_URL = Constants.WEBSERVICES_HOST_URL + "/Services";

  /**
   * The persistence instance of the user's own data (lists, favorites, user).
   */
  public static final Integer DB_INSTANCE_CACHE = 0;

  /**
   * The persistence instance of the embedded database (catalog, stores, contents).
   */
  public static final Integer DB_INSTANCE_DRALERA = 1;

  /**
   * The persistence instance of the catalog filters.
   */
  public static final Integer DB_INSTANCE_FILTERS = 3;

  public static final Integer BMP_DL_INSTANCE_DEFAULT = 0;

  public static final Integer BMP_DL_INSTANCE_HIERARCHY = 1;

  public static final Integer BMP_DL_INSTANCE_PRODUCT = 2;

  /**
   * The highest quantity of a line item.
   */
  public static final double PRODUCTS_LIMIT_QUANTITY = 99;

  /**
   * The number of store types, keyed from 0.
   */
  public static final int STORE_TYPE_COUNT = 8;

  /**
   * The maximum number of stores shown for a search.
   */
  public static final int LIMIT_NUMBER_RESULTS = 20;

  /**
   * The number of stores kept around a geocoded place.
   */
  public static final int LIMIT_NUMBER_RESULTS_GEOCODING = 10;

  /**
   * A text search with this many stores or fewer is geocoded instead.
   */
  public static final int MIN_NUMBER_RESULTS = 2;

  /**
   * No instance is made; only the static values are used.
   */
  private Constants()
  {
  }

}
