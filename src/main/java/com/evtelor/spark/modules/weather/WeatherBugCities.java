package com.evtelor.spark.modules.weather;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds the City type, its JSON conversion and the per-country default cities; it has no
 * instances.
 */
public class WeatherBugCities {

  /**
   * City and Forecast are Serializable because WeatherCache writes city lists with object streams.
   * There is no serialVersionUID, so changing fields can make older cache files unreadable.
   */
  public static class City implements Serializable, Comparable
  {
	public static class Forecast implements Serializable {
	  // Day of week, i.e. Mon, Tue, etc..
      String day;
      int condition;
      int high;
      int low;
      
      /**
       * The parameter order is day, high, low, condition, which is not the field order.
       */
      public Forecast(String day, int high, int low, int condition)
      {
    	  // new String(day) throws on a null day.
    	  this.day = new String(day); this.high = high; this.low = low;
    	  this.condition = condition;
      }
      
      // copy constructor
      public Forecast (Forecast f)
      {
    	  this.day = new String(f.day);
    	  this.high = f.high;
    	  this.low = f.low;
    	  this.condition = f.condition;
      }
      
      public Forecast()
      {
      }
    }

    
    public String weatherBugCityCode;  // the WeatherBug ID for the city
    public String city;
    public String state;
    public String country;
    /**
     * FAHRENHEIT is 0, so a City keeps Centigrade unless metric is set.
     */
    public int metric = CENTIGRADE; // Temp Type 1 = Metric/Centigrade
    public boolean isCurrentLocation = false; // city generated from roaming location

    // current conditions
    public int condition;
    public int currentTemp;   // Centigrade or Fahrenheit depending on metric setting
    public int currentDewPoint;
    public int currentFeelsLike;
    public int currentWindSpeed;
    public String currentWindDirection;
    public int humidity;
    public int hiTemp;
    public int loTemp;

    /**
     * The capacity of 7 is only the initial size, not a limit.
     */
    public ArrayList<Forecast> forecastList = new ArrayList<Forecast>(NUMBER_OF_FORECAST_DAYS);

    
    public City() { }
    
    // copy constructor
    public City(City c)
    {
    	this.weatherBugCityCode = c.weatherBugCityCode;
    	this.city = c.city;
    	this.state = c.state;
    	this.country = c.country;
    	this.metric = c.metric;
    	this.currentTemp = c.currentTemp;
    	this.hiTemp = c.hiTemp;
    	this.loTemp = c.loTemp;
    	this.condition = c.condition;
    	this.currentDewPoint = c.currentDewPoint;
    	this.currentFeelsLike = c.currentFeelsLike;
    	this.humidity = c.humidity;
    	this.currentWindSpeed = c.currentWindSpeed;
    	this.currentWindDirection = c.currentWindDirection;
    	this.isCurrentLocation = c.isCurrentLocation;
    	// Forecasts are deep-copied, so the copy's list can change independently; the String
    	// fields are shared.
    	for (Forecast f : c.forecastList)
    	{
    		forecastList.add(new Forecast(f));
    	}    	
    }

    public City(String aWeatherBugCityCode)
    {
    	weatherBugCityCode = aWeatherBugCityCode;
    }
    
    public City(String aCity, String aCountry, String aWeatherBugCityCode)
    {
	  this.city = aCity;
	  this.country = aCountry;
	  this.weatherBugCityCode = aWeatherBugCityCode;
    }
    public City(String aCity, String aState, String aCountry, String aWeatherBugCityCode){
      this.city = aCity;
      this.state = aState;
      this.country = aCountry;
      this.weatherBugCityCode = aWeatherBugCityCode;
    }
    /**
     * Builds text such as "San Francisco, CA, USA"; ArrayAdapter shows this text in the rows. A
     * null city with a state gives a leading ", ".
     */
    public String toString()
    {
      String s = new String();
      s += (city == null ? "" : city);
      s += (state == null ? "" : ", " + state);
      s += (country == null ? "" : ", " + country);
      return s;
    }

	@Override
    public int compareTo(Object anotherObject)
    {
		// ordering is based only on the city name, ignoring case
		return this.city.compareToIgnoreCase(((WeatherBugCities.City)anotherObject).city);
    }
  };

  public static final int FAHRENHEIT = 0;
  public static final int CENTIGRADE = 1;
	
  private static final int NUMBER_OF_FORECAST_DAYS = 7; 
	
  /**
   * Roaming cities are omitted only when skipRoamingCity is true.
   */
  public static final JSONArray serializeCityListToJSON(ArrayList<City> cityList, boolean skipRoamingCity)
  {
    JSONArray citiesJSONArray = new JSONArray();
 		for (City c : cityList)
	    {
 	      if (skipRoamingCity && c.isCurrentLocation)
 	    	continue;
	      citiesJSONArray.put(serializeCityToJSON(c));
	    }
    return citiesJSONArray;
  }
    
  /**
   * Returns null for a null city. Only the four identifying strings are written; null fields are
   * left out, and the weather data and metric are not written.
   */
  public static final JSONObject serializeCityToJSON(City city)
  {
	JSONObject cityJSON = null;
    if (city != null)
      {
    	cityJSON = new JSONObject();
    	try
    	{
    	  if (city.city != null) cityJSON.put("city", city.city);
    	  if (city.state != null) cityJSON.put("state", city.state);
    	  if (city.country != null) cityJSON.put("country", city.country);
    	  if (city.weatherBugCityCode != null) cityJSON.put("cityCode", city.weatherBugCityCode);
    	}
    	catch (JSONException e)
    	{
    	  e.printStackTrace();
    	}
      }
    return cityJSON;
  }
    
  /**
   * city, country and cityCode are required, and state is optional. A missing key stops reading
   * there, the error is logged, and the partly filled City is returned; for example, no "country"
   * leaves state and weatherBugCityCode null.
   */
  public static final City inflateCityFromJSON(JSONObject cityJSON)
  {
    City city = new City();
    try
    {
      city.city = cityJSON.getString("city");
      city.country = cityJSON.getString("country");
      if (cityJSON.has("state"))
      {
    	city.state = cityJSON.getString("state");
      }
      city.weatherBugCityCode = cityJSON.getString("cityCode");
    }
    catch (JSONException e)
    {
      e.printStackTrace();  
    }
    return city;
  }

  /**
   * The top-level value must be a JSON array. On a JSONException, the cities read so far are
   * returned.
   */
  public static final ArrayList<City> inflateCityListFromJSON(String jsonString)
  {
	JSONTokener jsonTokener = new JSONTokener(jsonString);
	ArrayList<City> cityList = new ArrayList<City>();
    try
    {
      JSONArray citiesJSON = (JSONArray)jsonTokener.nextValue();
 	  for (int i=0; i<citiesJSON.length(); i++)
	  {
 		cityList.add(inflateCityFromJSON(citiesJSON.getJSONObject(i)));
      }
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
    
    return cityList;
  }

  private WeatherBugCities() {
  }
  
  // Takes a MCC and returns a default WeatherBug city for that country
  public final static WeatherBugCities.City getWeatherBugCity(int mcc) {
    City city;
    switch (mcc) {
    case 214: // Spain - ES
      city = new City("Madrid", "Spain", "C61692");
      break; // Madrid, ES - Centigrade
    case 310: // USA - US
    case 311: // USA - US
    case 312: // USA - US
    case 313: // USA - US
    case 314: // USA - US
    case 315: // USA - US
    case 316: // USA - US
      city = new City("San Francisco", "CA", "USA", "Z94101");
      city.metric = FAHRENHEIT;
      break; // San Francisco, CA, USA - Fahrenheit
    case 284: // Bulgaria - BG (Centigrade)
      city = new City("Sofia", "Bulgaria", "C51106");
      break; // Sofia, BG

    case 234: // United Kingdom
    case 235: // United Kingdom
      city = new City("London", "United Kingdom", "C60876");
      break; // London, United Kingdom
    case 222: // Italy - IT
      city = new City("Rome", "Italy", "C67205");
      break; // Rome, ITA
    case 425: // Israel
      city = new City("Jerusalem", "Israel", "C66327");
      break;
    case 502: // Malaysia - C70748
      city = new City("Kuala Lumpur", "Malaysia", "C70748");
      break;
    case 262: // Germany - DE
      city = new City("Berlin", "Germany", "C58439");
      break; // Berlin, DE

    case 520: // Bangkok, Thailand - C75672
      city = new City("Bangkok", "Thailand", "C75672");
      break;
    case 250: // Moscow, RU - C74456
      city = new City("Moscow", "Russia", "C74456");
      break;
    case 257: // Minsk, BY
      city = new City("Minsk", "Belarus", "C51206");
      break;
    case 255: // Kiev, UA
      city = new City("Kiev", "Ukraine", "C76413");
      break;
    case 510: // Jakarta, Indonesia - C63793
      city = new City("Jakarta", "Indonesia", "C63793");
      break;
    case 460: // Beijing, China - C54835
      city = new City("Beijing", "China", "C54835");
      break;
    case 417: // Damascus, Syria - C75627
      city = new City("Damascus", "Syria", "C75627");
      break; // Damascus, Syria
    case 452: // Ha Noi, Viet Nam - C76824
      city = new City("Ha Noi", "VietNam", "C76824");
      break; // Hanoi, VN
    case 230: // Prague, Czech Republic - C58227
      city = new City("Prague", "Czech Republic", "C58227");
      break; // Prague, CZ
    case 432: // Teheran, Iran - C66271
      city = new City("Teheran", "Iran", "C66271");
      break; // Tehran, Iran
    case 420: // Riyadh, Saudi Arabia - C75154
      city = new City("Riyadh", "Saudi Arabia", "C75154");
      break; // Riyadh, Saudi Arabia
    case 434: // Tashkent, Uzbekistan
      city = new City("Tashkent", "Uzbekistan", "CUTTT");
      break;
    case 404:
    case 405: // New Delhi, India
      city = new City("New Delhi", "India", "C65429");
      break;
    case 602: // Cairo - Egypt
      city = new City("Cairo", "Egypt", "C60268");
      break;
    case 724: // Brazil: Brasilia
      city = new City("Brasilia", "Brazil", "C51650");
      break;
    case 401: // Kazakhstan - Astana
      city = new City("Astana", "Kazakhstan", "C69403");
      break;
    case 216: // Budapest, Hungary
      city = new City("Budapest", "Hungary", "C63589");
      break;
    case 260: // Warsaw, Poland
      city = new City("Warsaw", "Poland", "C73188");
      break;

    default: { // choose San Francisco, CA, USA
      city = new City("San Francisco", "CA", "USA", "Z94101");
      city.metric = FAHRENHEIT;
    }
    }

    return city;
  }

}
