/*
 * Keeps local Realm tables of map content in step with a REST service: water objects, map data
 * (danger areas, signs, sign extensions and area signs), points of interest and events. Each
 * public sync method reads a stored date string from SharedPreferences. With no date it downloads
 * the full set; otherwise it first asks a date endpoint and downloads again only when the server's
 * date differs, or, for water objects and map data, when the local tables are empty. A download
 * deletes old rows on the callback thread, converts each JSON item into a Realm object inside an
 * asynchronous transaction, and posts a LoadToMapEvent on EventBus once that transaction commits.
 * Geometry arrives as base64 WKB, is parsed with JTS, and its bounding box is stored as integers
 * scaled by coordsAccuracy.
 */
package mobi.vallefen.models.rest;

import android.content.SharedPreferences;
import android.util.Base64;

import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.io.WKBReader;

import cz.msebera.android.httpclient.Header;

import io.realm.Realm;
import io.realm.RealmResults;

import java.text.ParseException;

import mobi.vallefen.callbacks.LoadToMapEvent;
import mobi.vallefen.helpers.Names;
import mobi.vallefen.helpers.RestClient;
import mobi.vallefen.models.objects.AreaSign;
import mobi.vallefen.models.objects.DangerArea;
import mobi.vallefen.models.objects.Event;
import mobi.vallefen.models.objects.Poi;
import mobi.vallefen.models.objects.Sailing;
import mobi.vallefen.models.objects.Sign;
import mobi.vallefen.models.objects.SignExtension;
import mobi.vallefen.models.objects.WaterObject;
import mobi.vallefen.models.realmObjects.RMAreaSign;
import mobi.vallefen.models.realmObjects.RMDangerArea;
import mobi.vallefen.models.realmObjects.RMEvent;
import mobi.vallefen.models.realmObjects.RMPoi;
import mobi.vallefen.models.realmObjects.RMSign;
import mobi.vallefen.models.realmObjects.RMSignExtension;
import mobi.vallefen.models.realmObjects.RMWaterObject;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, and the only state between calls is the SharedPreferences passed in.
 * Every response handler captures that instance so it can write the server's date back after a
 * download.
 */
public class Rest {
      /**
       * Scale factor applied before bounding-box coordinates are cast to int, so a latitude of
       * 51.5 becomes 51500000. Longitudes stay within ±180, so scaled values stay within
       * ±180000000, well inside int range. The field is public and mutable: changing it changes
       * how every later sync writes bounds, and those bounds would no longer match rows written
       * with the old factor.
       */
      public static Double coordsAccuracy = 1000000.0;

      /**
       * Chooses between a full water-object download and a date check. Within this class the
       * "waterObjectsDate" key is written only by getWaterObjects after a successful response, so
       * a null value means no earlier download got that far.
       */
      public static void waterObjectsSync(SharedPreferences sharedPref) {
            // The null default is what marks a first run; an empty string would send the call to
            // the check branch instead.
            String waterObjectsDate = sharedPref.getString("waterObjectsDate", null);
            if (waterObjectsDate == null) {
                  getWaterObjects(sharedPref);
            } else {
                  checkWaterObjectDataDate(sharedPref);
            }
      }

      /**
       * Same choice for map data. The check branch also downloads again when the stored sign,
       * danger-area or sign-extension tables are empty, so a matching date alone does not stop a
       * refill.
       */
      public static void mapDataSync(SharedPreferences sharedPref) {
            String mapDataDate = sharedPref.getString("mapDataDate", null);
            if (mapDataDate == null) {
                  getMapData(sharedPref);
            } else {
                  checkMapDataDate(sharedPref);
            }
      }

      /**
       * Same choice for points of interest. When the dates match, the check branch posts the "poi"
       * tag so the map shows the stored points without a download.
       */
      public static void poisSync(SharedPreferences sharedPref) {
            String poisDate = sharedPref.getString("poisDate", null);
            if (poisDate == null) {
                  getPois(sharedPref);
            } else {
                  checkPoisDate(sharedPref);
            }
      }

      /**
       * Same choice for events. As with points of interest, a matching date in the check branch
       * only posts the "events" tag.
       */
      public static void eventsSync(SharedPreferences sharedPref) {
            String eventsDate = sharedPref.getString("eventsDate", null);
            if (eventsDate == null) {
                  getEvents(sharedPref);
            } else {
                  checkEventsDate(sharedPref);
            }
      }

      /**
       * Downloads the full event list from the "events" endpoint and replaces every stored
       * RMEvent. Nothing is deleted or stored unless the response has status 200, result true and
       * a non-empty events array. eventsDate is updated only after the asynchronous insert
       * commits, so if that transaction fails the old date stays and the next check sees a
       * difference.
       */
      private static void getEvents(final SharedPreferences sharedPref) {
            RestClient.get("events", new RequestParams(), new JsonHttpResponseHandler() {
                  @Override
                  public void onStart() {
                  }

                  @Override
                  public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
                        Realm realm = null;
                        try {
                              // A Realm instance for the callback thread, used only for the
                              // synchronous delete below; the inserts get their own instance
                              // inside the async transaction.
                              realm = Realm.getDefaultInstance();
                              // getBoolean throws JSONException when "result" is missing or cannot
                              // be read as a boolean. That lands in the outer catch and skips the
                              // whole update, including the delete.
                              if (statusCode == 200 && res.getBoolean("result")) {

                                    // Gson maps the plain fields onto Event. Location and dates
                                    // are then filled in by hand, because the JSON carries them as
                                    // separate strings.
                                    final Gson gson = new Gson();
                                    final JSONArray eventsJSONArray = res.getJSONArray("events");
                                    // An empty array counts as no data: the old events stay, no
                                    // event is posted and the date is not saved.
                                    if (eventsJSONArray.length() > 0) {
                                          // The old rows are cleared in their own synchronous
                                          // transaction before the insert is queued. The delete is
                                          // therefore committed even if the asynchronous insert
                                          // later fails.
                                          realm.beginTransaction();
                                          realm.delete(RMEvent.class);
                                          realm.commitTransaction();
                                          // Runs in a background transaction. The JSON array, Gson
                                          // and res are captured from the enclosing scope, and the
                                          // realm parameter inside is the background instance, not
                                          // the one opened above.
                                          realm.executeTransactionAsync(new Realm.Transaction() {
                                                @Override
                                                public void execute(Realm realm) {
                                                      for (int i = 0; i < eventsJSONArray.length(); i++) {
                                                            // Each item has its own try, so a missing key or an
                                                            // unparseable date is logged and only that item is
                                                            // skipped; the rest are still inserted.
                                                            try {
                                                                  JSONObject jsonEvent = eventsJSONArray.getJSONObject(i);
                                                                  // String.valueOf turns the JSONObject back into JSON
                                                                  // text for Gson to parse.
                                                                  Event event = gson.fromJson(String.valueOf(jsonEvent), Event.class);

                                                                  // getString throws when a key is missing, which
                                                                  // skips the item. A JSON null comes back as the text
                                                                  // "null", which is why the check below compares
                                                                  // against that string.
                                                                  String sLongitude = jsonEvent.getString("longitude");
                                                                  String sLatitude = jsonEvent.getString("latitude");
                                                                  if (!sLongitude.equals("null") && !sLatitude.equals("null")) {
                                                                        // JTS coordinates take x then y, so longitude
                                                                        // becomes x and latitude y. getY and getX below read
                                                                        // them back in that order.
                                                                        event.location = new GeometryFactory().createPoint(new Coordinate(Double.valueOf(sLongitude), Double.valueOf(sLatitude)));
                                                                  }
                                                                  String startDate = jsonEvent.getString("startDate");
                                                                  if (!startDate.equals("null")) {
                                                                        // Dates go through the shared
                                                                        // Names.SIMPLE_DATE_TIME_FORMAT. A ParseException
                                                                        // skips the whole event, not just the date.
                                                                        event.start = Names.SIMPLE_DATE_TIME_FORMAT.parse(startDate);
                                                                  }
                                                                  String endDate = jsonEvent.getString("endDate");
                                                                  if (!endDate.equals("null")) {
                                                                        event.end = Names.SIMPLE_DATE_TIME_FORMAT.parse(endDate);
                                                                  }

                                                                  // The Realm copy keeps latitude and longitude as
                                                                  // plain doubles instead of a geometry. When the
                                                                  // location or dates are absent, those fields keep
                                                                  // RMEvent's default values.
                                                                  RMEvent rmEvent = new RMEvent();
                                                                  rmEvent.id = event.id;
                                                                  if (event.location != null) {
                                                                        rmEvent.pointLatitude = event.location.getY();
                                                                        rmEvent.pointLongitude = event.location.getX();
                                                                  }
                                                                  if (event.start != null) {
                                                                        rmEvent.start = event.start;
                                                                  }
                                                                  if (event.end != null) {
                                                                        rmEvent.end = event.end;
                                                                  }
                                                                  rmEvent.name = event.name;
                                                                  rmEvent.fav = event.fav;

                                                                  realm.insertOrUpdate(rmEvent);
                                                            } catch (JSONException | ParseException e) {
                                                                  e.printStackTrace();
                                                            }
                                                      }
                                                }
                                          }, new Realm.Transaction.OnSuccess() {
                                                @Override
                                                public void onSuccess() {
                                                      // Runs only after the background insert has
                                                      // committed. Listeners receive the "events" tag, and
                                                      // then the date from the same response is saved so
                                                      // later checks compare against it.
                                                      EventBus.getDefault().post(new LoadToMapEvent("events"));
                                                      try {
                                                            // A missing "date" key is only logged. The new rows
                                                            // stay stored and eventsDate keeps its previous
                                                            // value.
                                                            String eventsDate = res.getString("date");
                                                            sharedPref.edit().putString("eventsDate", eventsDate).apply();
                                                      } catch (JSONException e) {
                                                            e.printStackTrace();
                                                      }
                                                }
                                          });
                                    }
                              }
                        } catch (JSONException e) {
                              e.printStackTrace();
                        }
                  }

                  // The three failure overloads only defer to the library. Nothing is deleted and
                  // no date is saved, so the next sync starts from the same stored state.
                  @Override
                  public void onFailure(int statusCode, Header[] headers, Throwable t, org.json.JSONObject response) {
                        super.onFailure(statusCode, headers, t, response);
                  }

                  @Override
                  public void onFailure(int statusCode, Header[] headers, Throwable t, org.json.JSONArray response) {
                        super.onFailure(statusCode, headers, t, response);
                  }

                  @Override
                  public void onFailure(int statusCode, Header[] headers, String resonse, Throwable t) {
                        super.onFailure(statusCode, headers, resonse, t);
                  }
            });
      }

      /**
       * Asks the "events_date" endpoint for the server's current date and compares it with the
       * stored eventsDate by exact string equality. A differing date triggers a full getEvents; an
       * equal date posts the "events" tag at once so the map loads what is already stored. Unlike
       * the water-object and map-data checks, it does not look at whether the RMEvent table is
       * empty.
       */
      private static void checkEventsDate(final SharedPreferences sharedPref) {
            final boolean[] gettingEvents = {false};

            RestClient.get("events_date", new RequestParams(), new JsonHttpResponseHandler() {
                  @Override
                  public void onStart() {
                  }

                  @Override
                  public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
                        try {
                              // Both status 200 and a true "result" are required. Anything else
                              // ends the check silently, with no download and no event.
                              if (statusCode == 200 && res.getBoolean("result")) {
                                    // A response without "date" also does nothing, so the map
                                    // receives no "events" tag from this call.
                                    if (res.has("date")) {
                                          String date = res.getString("date");

                                          // Defaults to the empty string so the comparison can run
                                          // even if the key was removed; any non-empty server date
                                          // then differs and a download follows.
                                          String sdate = sharedPref.getString("eventsDate", "");
                                          if (!date.equals(sdate)) {
                                                gettingEvents[0] = true;
                                                getEvents(sharedPref);
                                          } else {
                                                // Posted from the response callback directly,
                                                // without touching Realm, because the stored events
                                                // are taken as current.
                                                EventBus.getDefault().post(new LoadToMapEvent("events"));
                                          }
                                    }
                              }
                        } catch (JSONException e) {
                              e.printStackTrace();
                        }
                  }

                  // Only the JSONObject failure overload is overridden here, and it defers to the
                  // library; a failed check changes nothing stored.
                  @Override
                  public void onFailure(int statusCode, Header[] headers, Throwable t, org.json.JSONObject response) {
                        super.onFailure(statusCode, headers, t, response);
                  }
            });
      }

      /**
       * Downloads water objects and replaces the stored RMWaterObject rows. Unlike getEvents it is
       * public, and it queues the insert transaction even for an empty array; that transaction
       * writes nothing but still posts "waterObjects". It also saves waterObjectsDate right after
       * queuing the insert, not after the insert commits.
       */
      public static void getWaterObjects(final SharedPreferences sharedPref) {
            RequestParams rparams = new RequestParams();
            // Without a location no query parameters are sent. With one, "x" carries the latitude
            // and "y" the longitude, alongside the fixed "b" parameter.
            if (Sailing.getInstance().waterObjectsLocation != null) {
                  rparams.put("b", "0.3");
                  rparams.put("x", Sailing.getInstance().waterObjectsLocation.getLatitude());
                  rparams.put("y", Sailing.getInstance().waterObjectsLocation.getLongitude());
            }
            RestClient.get("waterobjects", rparams, new JsonHttpResponseHandler() {
                  @Override
                  public void onStart() {
                  }

                  @Override
                  public void onSuccess(final int statusCode, Header[] headers, JSONObject res) {
                        Realm realm = null;
                        try {
                              // Used only for the synchronous delete of the old water objects.
                              realm = Realm.getDefaultInstance();
                              if (statusCode == 200 && res.getBoolean("result")) {
                                    final Gson gson = new Gson();
                                    // The array is under "wo". getJSONArray throws if it is
                                    // missing, which skips the delete, the insert and the date
                                    // write.
                                    final JSONArray waterObjectsJSONArray = res.getJSONArray("wo");

                                    // Old rows are removed only when the response has at least one
                                    // item, so an empty response keeps the previous water objects.
                                    if (waterObjectsJSONArray.length() > 0) {
                                          realm.beginTransaction();
                                          realm.delete(RMWaterObject.class);
                                          realm.commitTransaction();
                                    }

                                    // Parsing and storing happen on the background instance. Any
                                    // item skipped below leaves no row, since its old row was
                                    // already deleted.
                                    realm.executeTransactionAsync(new Realm.Transaction() {
                                          @Override
                                          public void execute(Realm realm) {
                                                if (waterObjectsJSONArray.length() > 0) {
                                                      for (int i = 0; i < waterObjectsJSONArray.length(); i++) {
                                                            JSONObject jo = null;
                                                            try {
                                                                  jo = waterObjectsJSONArray.getJSONObject(i);
                                                            } catch (JSONException e) {
                                                                  e.printStackTrace();
                                                            }
                                                            WaterObject o = gson.fromJson(String.valueOf(jo), WaterObject.class);
                                                            // The area comes as base64 text of WKB bytes,
                                                            // decoded with flag 0 (Base64.DEFAULT). The raw
                                                            // bytes are what gets stored; the parsed Geometry is
                                                            // used only for the bounding box.
                                                            if (jo != null && jo.has("areabase64")) {
                                                                  try {
                                                                        // An empty string skips decoding, leaving o.area and
                                                                        // o.areaData as Gson produced them.
                                                                        if (!jo.get("areabase64").toString().isEmpty()) {
                                                                              byte[] areaData = Base64.decode(jo.getString("areabase64"), 0);
                                                                              Geometry area = null;
                                                                              try {
                                                                                    // A WKB parse failure is logged and leaves area
                                                                                    // null. The check below then drops the item even
                                                                                    // though areaData was set.
                                                                                    area = new WKBReader().read(areaData);
                                                                              } catch (com.vividsolutions.jts.io.ParseException e) {
                                                                                    e.printStackTrace();
                                                                              }
                                                                              o.area = area;
                                                                              o.areaData = areaData;
                                                                        }
                                                                  } catch (JSONException e) {
                                                                        e.printStackTrace();
                                                                  }
                                                            }

                                                            // Items without a usable geometry are not stored,
                                                            // because the bounding box needs one.
                                                            if (o.area == null) {
                                                                  continue;
                                                            }
                                                            RMWaterObject waterObject = new RMWaterObject();
                                                            waterObject.id = o.id;
                                                            waterObject.idOSM = o.idOSM;
                                                            waterObject.name = o.name;
                                                            // The stored area is the decoded WKB bytes, not the
                                                            // base64 text.
                                                            waterObject.area = o.areaData;
                                                            waterObject.areaVal = o.areaVal;

                                                            // bounding box of the area, stored as scaled integers
                                                            Double lEast = 0.0, lNorth = 0.0, lSouth = 0.0, lWest = 0.0;
                                                            // getEnvelope gives the axis-aligned rectangle
                                                            // around the area and getBoundary its outline, so
                                                            // for a polygon the loop sees the rectangle's
                                                            // corners plus the repeated first corner. Example:
                                                            // an envelope over x 4.10 to 4.20 and y 52.00 to
                                                            // 52.05 gives lNorth 52.05, lSouth 52.00, lEast 4.20
                                                            // and lWest 4.10.
                                                            for (Coordinate c : o.area.getEnvelope().getBoundary().getCoordinates()) {
                                                                  // The first coordinate seeds all four bounds; the
                                                                  // 0.0 starting values only mark that nothing has
                                                                  // been seeded yet. The comparisons that follow then
                                                                  // widen the box.
                                                                  if (lNorth == 0) {
                                                                        lNorth = c.y;
                                                                        lEast = c.x;
                                                                        lSouth = c.y;
                                                                        lWest = c.x;
                                                                  }
                                                                  if (lNorth < c.y) {
                                                                        lNorth = c.y;
                                                                  }
                                                                  if (lEast < c.x) {
                                                                        lEast = c.x;
                                                                  }
                                                                  if (lSouth > c.y) {
                                                                        lSouth = c.y;
                                                                  }
                                                                  if (lWest > c.x) {
                                                                        lWest = c.x;
                                                                  }
                                                            }

                                                            // Each bound is scaled by coordsAccuracy and rounded
                                                            // up, for minimums as well as maximums: a scaled
                                                            // 52049999.2 becomes 52050000. If the boundary had
                                                            // no coordinates, all four values stay 0.
                                                            waterObject.maxLatitude = (int) Math.ceil((lNorth * coordsAccuracy));
                                                            waterObject.maxLongitude = (int) Math.ceil(lEast * coordsAccuracy);
                                                            waterObject.minLatitude = (int) Math.ceil(lSouth * coordsAccuracy);
                                                            waterObject.minLongitude = (int) Math.ceil(lWest * coordsAccuracy);

                                                            // Written through the background instance, so
                                                            // nothing is visible to other threads until the
                                                            // whole transaction commits.
                                                            realm.insertOrUpdate(waterObject);
                                                      }
                                                }
                                          }
                                    }, new Realm.Transaction.OnSuccess() {
                                          @Override
                                          public void onSuccess() {
                                                // Posted only once the background transaction has
                                                // committed, so listeners reading Realm see the new
                                                // rows.
                                                EventBus.getDefault().post(new LoadToMapEvent("waterObjects"));
                                          }
                                    });

                                    // The date is saved right after the insert is queued, before
                                    // the background transaction has run. A missing "date" throws
                                    // here into the outer catch, but the insert has already been
                                    // queued and still runs.
                                    String waterObjectsDate = res.getString("date");
                                    sharedPref.edit().putString("waterObjectsDate", waterObjectsDate).apply();

                              }
                        } catch (JSONException e) {
                              e.printStackTrace();
                        }
                  }

                  @Override
                  public void onFailure(int statusCode, Header[] headers, Throwable t, org.json.JSONObject response) {
                        super.onFailure(statusCode, headers, t, response);
                  }

                  @Override
                  public void onFailure(int statusCode, Header[] headers, Throwable t, org.json.JSONArray response) {
                        super.onFailure(statusCode, headers, t, response);
                  }

                  @Override
                  public void onFailure(int statusCode, Header[] headers, String resonse, Throwable t) {
                        super.onFailure(statusCode, headers, resonse, t);
                  }
            });
      }

      /**
       * Downloads danger areas ("a"), signs ("s"), sign extensions ("sd") and optional area signs
       * ("as") in one response and rebuilds their Realm tables. The first three tables are cleared
       * synchronously, each only when its own array has items; area signs are cleared inside the
       * background transaction. All parsing and inserts happen in one asynchronous transaction,
       * which posts "waterObjects" on commit, and mapDataDate is saved right after that
       * transaction is queued.
       */
      private static void getMapData(final SharedPreferences sharedPref) {
            RestClient.get("mapdata", new RequestParams(), new JsonHttpResponseHandler() {
                  @Override
                  public void onStart() {
                  }

                  @Override
                  public void onSuccess(int statusCode, Header[] headers, final JSONObject res) {
                        Realm realm = null;
                        try {
                              realm = Realm.getDefaultInstance();
                              if (statusCode == 200 && res.getBoolean("result")) {
                                    final Gson gson = new Gson();
                                    // getJSONArray throws when "a", "s" or "sd" is missing, which
                                    // skips the whole update; only "as" is optional.
                                    final JSONArray dangerAreaJSONArray = res.getJSONArray("a");
                                    final JSONArray signJSONArray = res.getJSONArray("s");
                                    final JSONArray signExtensionJSONArray = res.getJSONArray("sd");
                                    JSONArray areaSignJSONArray;
                                    // getString returns the array's JSON text when "as" is an
                                    // array and "null" for a JSON null. These checks therefore
                                    // treat a missing, empty or null "as" as having no area signs
                                    // instead of raising an error.
                                    if (res.has("as") && !res.getString("as").isEmpty() && !res.getString("as").equals("null")) {
                                          areaSignJSONArray = res.getJSONArray("as");
                                    } else {
                                          areaSignJSONArray = null;
                                    }
                                    // Copied into a final local so the anonymous transaction can
                                    // capture it.
                                    final JSONArray finalAreaSignJSONArray = areaSignJSONArray;

                                    // Each table is cleared only when its array has items, so an
                                    // empty array keeps the existing rows of that type while the
                                    // other types are replaced.
                                    if (dangerAreaJSONArray.length() > 0) {
                                          realm.beginTransaction();
                                          realm.delete(RMDangerArea.class);
                                          realm.commitTransaction();
                                    }
                                    if (signJSONArray.length() > 0) {
                                          realm.beginTransaction();
                                          realm.delete(RMSign.class);
                                          realm.commitTransaction();
                                    }
                                    if (signExtensionJSONArray.length() > 0) {
                                          realm.beginTransaction();
                                          realm.delete(RMSignExtension.class);
                                          realm.commitTransaction();
                                    }

                                    realm.executeTransactionAsync(new Realm.Transaction() {
                                          @Override
                                          public void execute(Realm realm) {
                                                // Shared by the danger-area and area-sign loops and
                                                // reset before each item, so no bounds carry over
                                                // between items.
                                                Double lEast = 0.0, lNorth = 0.0, lSouth = 0.0, lWest = 0.0;

                                                if (dangerAreaJSONArray.length() > 0) {
                                                      for (int i = 0; i < dangerAreaJSONArray.length(); i++) {
                                                            JSONObject jo = null;
                                                            try {
                                                                  jo = dangerAreaJSONArray.getJSONObject(i);
                                                            } catch (JSONException e) {
                                                                  e.printStackTrace();
                                                            }
                                                            // Decoded the same way as water objects. Besides the
                                                            // bounds, only id, type and the raw WKB bytes are
                                                            // stored.
                                                            DangerArea area = gson.fromJson(String.valueOf(jo), DangerArea.class);

                                                            if (jo != null && jo.has("areabase64")) {
                                                                  try {
                                                                        if (!jo.get("areabase64").toString().isEmpty()) {
                                                                              byte[] areaData = Base64.decode(jo.getString("areabase64"), 0);
                                                                              Geometry geo = null;
                                                                              try {
                                                                                    geo = new WKBReader().read(areaData);
                                                                              } catch (com.vividsolutions.jts.io.ParseException e) {
                                                                                    e.printStackTrace();
                                                                              }
                                                                              area.area = geo;
                                                                              area.areaData = areaData;
                                                                        }
                                                                  } catch (JSONException e) {
                                                                        e.printStackTrace();
                                                                  }
                                                            }

                                                            // Danger areas without a parsed geometry are
                                                            // dropped.
                                                            if (area.area == null) {
                                                                  continue;
                                                            }
                                                            RMDangerArea rmDangerArea = new RMDangerArea();
                                                            rmDangerArea.id = area.id;
                                                            rmDangerArea.type = area.type;
                                                            rmDangerArea.area = area.areaData;

                                                            lEast = 0.0;
                                                            lNorth = 0.0;
                                                            lSouth = 0.0;
                                                            lWest = 0.0;

                                                            // Same seeding and min/max scan as for water
                                                            // objects, and all four bounds below are rounded up
                                                            // with Math.ceil.
                                                            for (Coordinate c : area.area.getEnvelope().getBoundary().getCoordinates()) {
                                                                  if (lNorth == 0) {
                                                                        lNorth = c.y;
                                                                        lEast = c.x;
                                                                        lSouth = c.y;
                                                                        lWest = c.x;
                                                                  }
                                                                  if (lNorth < c.y) {
                                                                        lNorth = c.y;
                                                                  }
                                                                  if (lEast < c.x) {
                                                                        lEast = c.x;
                                                                  }
                                                                  if (lSouth > c.y) {
                                                                        lSouth = c.y;
                                                                  }
                                                                  if (lWest > c.x) {
                                                                        lWest = c.x;
                                                                  }
                                                            }

                                                            rmDangerArea.maxLatitude = (int) Math.ceil(lNorth * coordsAccuracy);
                                                            rmDangerArea.maxLongitude = (int) Math.ceil(lEast * coordsAccuracy);
                                                            rmDangerArea.minLatitude = (int) Math.ceil(lSouth * coordsAccuracy);
                                                            rmDangerArea.minLongitude = (int) Math.ceil(lWest * coordsAccuracy);

                                                            realm.insertOrUpdate(rmDangerArea);
                                                      }
                                                }

                                                // Signs are points. Unlike danger areas, a sign is
                                                // stored even when its point is missing or fails to
                                                // parse; its latitude and longitude then keep
                                                // RMSign's defaults, while any raw bytes are still
                                                // stored.
                                                if (signJSONArray.length() > 0) {
                                                      for (int i = 0; i < signJSONArray.length(); i++) {
                                                            JSONObject jo = null;
                                                            try {
                                                                  jo = signJSONArray.getJSONObject(i);
                                                            } catch (JSONException e) {
                                                                  e.printStackTrace();
                                                            }
                                                            Sign sign = gson.fromJson(String.valueOf(jo), Sign.class);

                                                            if (jo != null && jo.has("pointbase64")) {
                                                                  try {
                                                                        if (!jo.get("pointbase64").toString().isEmpty()) {
                                                                              byte[] pointData = Base64.decode(jo.getString("pointbase64"), 0);
                                                                              Geometry geo = null;
                                                                              try {
                                                                                    geo = new WKBReader().read(pointData);
                                                                              } catch (com.vividsolutions.jts.io.ParseException e) {
                                                                                    e.printStackTrace();
                                                                              }
                                                                              // A null geo casts to null without error, leaving
                                                                              // sign.point null.
                                                                              sign.point = (Point) geo;
                                                                              sign.pointData = pointData;
                                                                        }
                                                                  } catch (JSONException e) {
                                                                        e.printStackTrace();
                                                                  }
                                                            }

                                                            RMSign rmSign = new RMSign();
                                                            rmSign.id = sign.id;
                                                            rmSign.type = sign.type;
                                                            rmSign.point = sign.pointData;
                                                            if (sign.point != null) {
                                                                  // Point keeps longitude as x and latitude as y.
                                                                  rmSign.pointLatitude = sign.point.getY();
                                                                  rmSign.pointLongitude = sign.point.getX();
                                                            }

                                                            realm.insertOrUpdate(rmSign);

                                                            // A sign with a non-empty description also gets an
                                                            // RMSignExtension carrying the sign's own id, type,
                                                            // title and description. setCompoundKey is called
                                                            // only after all four are assigned.
                                                            if (sign.description != null && !sign.description.equals("")) {
                                                                  RMSignExtension rme = new RMSignExtension();
                                                                  rme.id = sign.id;
                                                                  rme.type = sign.type;
                                                                  rme.title = sign.title;
                                                                  rme.desc = sign.description;
                                                                  rme.setCompoundKey();

                                                                  realm.insertOrUpdate(rme);
                                                            }
                                                      }
                                                }

                                                // Extensions from "sd" are not tied to a sign in
                                                // this code and are stored with id 0, with type,
                                                // title and description from the JSON.
                                                if (signExtensionJSONArray.length() > 0) {
                                                      for (int i = 0; i < signExtensionJSONArray.length(); i++) {
                                                            JSONObject jo = null;
                                                            try {
                                                                  jo = signExtensionJSONArray.getJSONObject(i);
                                                            } catch (JSONException e) {
                                                                  e.printStackTrace();
                                                            }
                                                            SignExtension sextension = gson.fromJson(String.valueOf(jo), SignExtension.class);

                                                            RMSignExtension rmSignExt = new RMSignExtension();
                                                            rmSignExt.id = 0;
                                                            rmSignExt.type = sextension.type;
                                                            rmSignExt.title = sextension.title;
                                                            rmSignExt.desc = sextension.description;
                                                            rmSignExt.setCompoundKey();

                                                            realm.insertOrUpdate(rmSignExt);
                                                      }
                                                }

                                                // Area signs are replaced only when "as" has items.
                                                // Their delete runs inside this same transaction, so
                                                // it is committed together with the inserts or not
                                                // at all.
                                                if (finalAreaSignJSONArray != null && finalAreaSignJSONArray.length() > 0) {
                                                      realm.delete(RMAreaSign.class);
                                                      for (int i = 0; i < finalAreaSignJSONArray.length(); i++) {
                                                            JSONObject jo = null;
                                                            try {
                                                                  jo = finalAreaSignJSONArray.getJSONObject(i);
                                                            } catch (JSONException e) {
                                                                  e.printStackTrace();
                                                            }
                                                            AreaSign sign = gson.fromJson(String.valueOf(jo), AreaSign.class);

                                                            // Same base64 WKB decoding as above. Here a missing
                                                            // geometry does not drop the item, because location
                                                            // and bounds have fallbacks.
                                                            if (jo != null && jo.has("areabase64")) {
                                                                  try {
                                                                        if (!jo.get("areabase64").toString().isEmpty()) {
                                                                              byte[] areaData = Base64.decode(jo.getString("areabase64"), 0);
                                                                              Geometry geo = null;
                                                                              try {
                                                                                    geo = new WKBReader().read(areaData);
                                                                              } catch (com.vividsolutions.jts.io.ParseException e) {
                                                                                    e.printStackTrace();
                                                                              }
                                                                              sign.area = geo;
                                                                              sign.areaData = areaData;
                                                                        }
                                                                  } catch (JSONException e) {
                                                                        e.printStackTrace();
                                                                  }
                                                            }

                                                            // An explicit location needs both keys present,
                                                            // neither a JSON null, and both values non-zero. A 0
                                                            // in either coordinate leaves location null, so the
                                                            // centroid fallback below is used.
                                                            if (jo != null && (jo.has("yCoord") && jo.has("xCoord"))) {
                                                                  try {
                                                                        if (!jo.getString("yCoord").equals("null") && !jo.getString("xCoord").equals("null")) {
                                                                              double yCoord = jo.getDouble("yCoord");
                                                                              double xdCoord = jo.getDouble("xCoord");
                                                                              if (yCoord != 0 && xdCoord != 0) {
                                                                                    sign.location = new GeometryFactory().createPoint(new Coordinate(xdCoord, yCoord));
                                                                              }
                                                                        }
                                                                  } catch (JSONException e) {
                                                                        // Here a JSON error is rethrown instead of logged.
                                                                        // An exception leaving execute makes Realm cancel
                                                                        // the whole background transaction: nothing from
                                                                        // this batch is committed and OnSuccess does not
                                                                        // run, while the three deletes made before queuing
                                                                        // stay committed.
                                                                        throw new RuntimeException(e);
                                                                  }
                                                            }
                                                            // start and end are optional. A present but
                                                            // unparseable date also cancels the transaction, as
                                                            // described for the coordinates.
                                                            if (jo != null && jo.has("start")) {
                                                                  try {
                                                                        String start = jo.getString("start");
                                                                        if (!start.equals("null")) {
                                                                              sign.start = Names.SIMPLE_DATE_TIME_FORMAT.parse(start);
                                                                        }
                                                                  } catch (JSONException | ParseException e) {
                                                                        throw new RuntimeException(e);
                                                                  }
                                                            }
                                                            if (jo != null && jo.has("end")) {
                                                                  try {
                                                                        String end = jo.getString("end");
                                                                        if (!end.equals("null")) {
                                                                              sign.end = Names.SIMPLE_DATE_TIME_FORMAT.parse(end);
                                                                        }
                                                                  } catch (JSONException | ParseException e) {
                                                                        throw new RuntimeException(e);
                                                                  }
                                                            }

                                                            RMAreaSign rmAreaSign = new RMAreaSign();
                                                            rmAreaSign.id = sign.id;
                                                            rmAreaSign.type = sign.type;
                                                            rmAreaSign.area = sign.areaData;
                                                            rmAreaSign.desc = sign.description;
                                                            // value can be null in AreaSign and is stored as 0
                                                            // when absent.
                                                            rmAreaSign.value = sign.value != null ? sign.value : 0;
                                                            rmAreaSign.start = sign.start;
                                                            rmAreaSign.end = sign.end;
                                                            // explicit location first, then the area's centroid
                                                            if (sign.location != null) {
                                                                  rmAreaSign.latitude = sign.location.getY();
                                                                  rmAreaSign.longitude = sign.location.getX();
                                                            } else {
                                                                  // With neither an explicit location nor a geometry,
                                                                  // the sign is stored at 0.0, 0.0.
                                                                  if (sign.area != null) {
                                                                        // getCentroid returns the area's centre of mass,
                                                                        // which for a concave area can fall outside the area
                                                                        // itself.
                                                                        Point p = sign.area.getCentroid();
                                                                        rmAreaSign.latitude = p.getY();
                                                                        rmAreaSign.longitude = p.getX();
                                                                  } else {
                                                                        rmAreaSign.latitude = 0.0;
                                                                        rmAreaSign.longitude = 0.0;
                                                                  }
                                                            }

                                                            lEast = 0.0;
                                                            lNorth = 0.0;
                                                            lSouth = 0.0;
                                                            lWest = 0.0;

                                                            // Area signs may lack a geometry, so the scan is
                                                            // guarded; without one, all four bounds stay 0.
                                                            if (sign.area != null && sign.area.getEnvelope() != null && sign.area.getEnvelope().getBoundary() != null) {
                                                                  for (Coordinate c : sign.area.getEnvelope().getBoundary().getCoordinates()) {
                                                                        if (lNorth == 0) {
                                                                              lNorth = c.y;
                                                                              lEast = c.x;
                                                                              lSouth = c.y;
                                                                              lWest = c.x;
                                                                        }
                                                                        if (lNorth < c.y) {
                                                                              lNorth = c.y;
                                                                        }
                                                                        if (lEast < c.x) {
                                                                              lEast = c.x;
                                                                        }
                                                                        if (lSouth > c.y) {
                                                                              lSouth = c.y;
                                                                        }
                                                                        if (lWest > c.x) {
                                                                              lWest = c.x;
                                                                        }
                                                                  }
                                                            }

                                                            // Maximums round up and minimums round down, so the
                                                            // integer box always contains the real one. A scaled
                                                            // minimum of 12345678.5 becomes 12345678, and a
                                                            // scaled maximum of 12345679.5 becomes 12345680.
                                                            rmAreaSign.maxLatitude = (int) Math.ceil((lNorth * coordsAccuracy));
                                                            rmAreaSign.maxLongitude = (int) Math.ceil((lEast * coordsAccuracy));
                                                            rmAreaSign.minLatitude = (int) Math.floor((lSouth * coordsAccuracy));
                                                            rmAreaSign.minLongitude = (int) Math.floor((lWest * coordsAccuracy));

                                                            realm.insertOrUpdate(rmAreaSign);
                                                      }
                                                }
                                          }
                                    }, new Realm.Transaction.OnSuccess() {
                                          @Override
                                          public void onSuccess() {
                                                // Map-data completion posts the same "waterObjects"
                                                // tag as the water-object download.
                                                EventBus.getDefault().post(new LoadToMapEvent("waterObjects"));
                                          }
                                    });
                                    // Saved as soon as the transaction is queued, before the
                                    // background inserts run. A missing "date" throws into the
                                    // outer catch without stopping the queued transaction.
                                    String mapDataDate = res.getString("date");
                                    sharedPref.edit().putString("mapDataDate", mapDataDate).apply();

                              }
                        } catch (JSONException e) {
                              e.printStackTrace();
                        }
                  }

                  @Override
                  public void onFailure(int statusCode, Header[] headers, Throwable t, org.json.JSONObject response) {
                        super.onFailure(statusCode, headers, t, response);
                  }

                  @Override
                  public void onFailure(int statusCode, Header[] headers, Throwable t, org.json.JSONArray response) {
                        super.onFailure(statusCode, headers, t, response);
                  }

                  @Override
                  public void onFailure(int statusCode, Header[] headers, String resonse, Throwable t) {
                        super.onFailure(statusCode, headers, resonse, t);
                  }
            });
      }

      /**
       * Compares the server's "waterobjects_date" with the stored waterObjectsDate. It calls
       * getWaterObjects when they differ, or when they match but no RMWaterObject rows exist. When
       * nothing needs downloading, this method posts no LoadToMapEvent.
       */
      private static void checkWaterObjectDataDate(final SharedPreferences sharedPref) {
            final boolean[] gettingWaterObjectsData = {false};

            RestClient.get("waterobjects_date", new RequestParams(), new JsonHttpResponseHandler() {
                  @Override
                  public void onStart() {
                  }

                  @Override
                  public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
                        Realm realm = null;
                        try {
                              // This thread's Realm is used only to count the stored water
                              // objects.
                              realm = Realm.getDefaultInstance();
                              if (statusCode == 200 && res.getBoolean("result")) {
                                    if (res.has("date")) {
                                          String date = res.getString("date");
                                          // The empty-string default makes any non-empty server
                                          // date differ and start a download.
                                          String sdate = sharedPref.getString("waterObjectsDate", "");
                                          if (!date.equals(sdate)) {
                                                gettingWaterObjectsData[0] = true;
                                                getWaterObjects(sharedPref);
                                          } else {
                                                // findAll is used only to read the size. An empty
                                                // table forces a download even when the dates match.
                                                RealmResults<RMWaterObject> rmWaterObjects = realm.where(RMWaterObject.class).findAll();
                                                if (rmWaterObjects.size() == 0) {
                                                      gettingWaterObjectsData[0] = true;
                                                      getWaterObjects(sharedPref);
                                                }
                                          }
                                    }
                              }
                        } catch (JSONException e) {
                              e.printStackTrace();
                        }
                  }

                  @Override
                  public void onFailure(int statusCode, Header[] headers, Throwable t, org.json.JSONObject response) {
                        super.onFailure(statusCode, headers, t, response);
                  }
            });
      }

      /**
       * Same pattern for map data against "mapdata_date". A different date, or an empty RMSign,
       * RMDangerArea or RMSignExtension table, calls getMapData. RMAreaSign rows are not counted,
       * and no event is posted when the data is current.
       */
      private static void checkMapDataDate(final SharedPreferences sharedPref) {
            final boolean[] gettingMapData = {false};

            RestClient.get("mapdata_date", new RequestParams(), new JsonHttpResponseHandler() {
                  @Override
                  public void onStart() {
                  }

                  @Override
                  public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
                        Realm realm = null;
                        try {
                              realm = Realm.getDefaultInstance();
                              if (statusCode == 200 && res.getBoolean("result")) {
                                    if (res.has("date")) {
                                          String date = res.getString("date");
                                          String sdate = sharedPref.getString("mapDataDate", "");
                                          if (!date.equals(sdate)) {
                                                gettingMapData[0] = true;
                                                getMapData(sharedPref);
                                          } else {
                                                RealmResults<RMSign> signs = realm.where(RMSign.class).findAll();
                                                RealmResults<RMDangerArea> dangerAreas = realm.where(RMDangerArea.class).findAll();
                                                RealmResults<RMSignExtension> signExtensions = realm.where(RMSignExtension.class).findAll();
                                                // A single empty table is enough to fetch all map
                                                // data again, since getMapData rebuilds the types
                                                // together from one response.
                                                if (signs.size() == 0 || dangerAreas.size() == 0 || signExtensions.size() == 0) {
                                                      gettingMapData[0] = true;
                                                      getMapData(sharedPref);
                                                }
                                          }
                                    }
                              }
                        } catch (JSONException e) {
                              e.printStackTrace();
                        }
                  }

                  @Override
                  public void onFailure(int statusCode, Header[] headers, Throwable t, org.json.JSONObject response) {
                        super.onFailure(statusCode, headers, t, response);
                  }
            });
      }

      /**
       * Downloads points of interest from "pois" and replaces the stored RMPoi rows. Rows are
       * deleted and reinserted only for a non-empty "poi" array, but poisDate is saved for any
       * successful response, right after the insert is queued. The "poi" tag is posted when the
       * insert commits.
       */
      private static void getPois(final SharedPreferences sharedPref) {
            RestClient.get("pois", new RequestParams(), new JsonHttpResponseHandler() {
                  @Override
                  public void onStart() {
                  }

                  @Override
                  public void onSuccess(int statusCode, Header[] headers, final JSONObject res) {
                        Realm realm = null;
                        try {
                              realm = Realm.getDefaultInstance();
                              if (statusCode == 200 && res.getBoolean("result")) {
                                    final Gson gson = new Gson();
                                    final JSONArray poiJSONArray = res.getJSONArray("poi");

                                    // The delete and the insert are both skipped for an empty
                                    // array, so the old points stay.
                                    if (poiJSONArray.length() > 0) {
                                          realm.beginTransaction();
                                          realm.delete(RMPoi.class);
                                          realm.commitTransaction();

                                          realm.executeTransactionAsync(new Realm.Transaction() {
                                                @Override
                                                public void execute(Realm realm) {
                                                      for (int i = 0; i < poiJSONArray.length(); i++) {
                                                            // Each poi has its own try, so a JSON error skips
                                                            // only that poi.
                                                            try {
                                                                  JSONObject jsonPoi = poiJSONArray.getJSONObject(i);
                                                                  Poi poi = gson.fromJson(String.valueOf(jsonPoi), Poi.class);

                                                                  RMPoi rmPoi = new RMPoi();
                                                                  rmPoi.id = poi.id;
                                                                  rmPoi.category = poi.category;

                                                                  // Latitude and longitude are read as doubles when
                                                                  // present; getDouble also accepts numeric strings.
                                                                  if (jsonPoi.has("latitude")) {
                                                                        rmPoi.pointLatitude = jsonPoi.getDouble("latitude");
                                                                  }
                                                                  if (jsonPoi.has("longitude")) {
                                                                        rmPoi.pointLongitude = jsonPoi.getDouble("longitude");
                                                                  }

                                                                  // getString throws if either key is missing, so a
                                                                  // poi lacking either coordinate key is skipped
                                                                  // entirely.
                                                                  String sLongitude = jsonPoi.getString("longitude");
                                                                  String sLatitude = jsonPoi.getString("latitude");
                                                                  if (!sLongitude.equals("null") && !sLatitude.equals("null")) {
                                                                        poi.location = new GeometryFactory().createPoint(new Coordinate(Double.valueOf(sLongitude), Double.valueOf(sLatitude)));
                                                                  }

                                                                  // premiumExpire is optional. A bad date is logged
                                                                  // and leaves the field unset, but unlike events the
                                                                  // rest of the poi is still stored.
                                                                  if (jsonPoi.has("premiumExpire")) {
                                                                        String premiumExpire = jsonPoi.getString("premiumExpire");
                                                                        try {
                                                                              if (!premiumExpire.equals("null")) {
                                                                                    rmPoi.premiumExpire = Names.SIMPLE_DATE_TIME_FORMAT.parse(premiumExpire);
                                                                              }
                                                                        } catch (ParseException e) {
                                                                              e.printStackTrace();
                                                                        }
                                                                  }

                                                                  // The Realm row takes the short name as its name.
                                                                  rmPoi.name = poi.shortName;
                                                                  rmPoi.fav = poi.fav;
                                                                  // phone1 is used when present and phone2 otherwise;
                                                                  // with neither, RMPoi's default stays.
                                                                  if (poi.phone1 != null) {
                                                                        rmPoi.phone = poi.phone1;
                                                                  } else if (poi.phone2 != null) {
                                                                        rmPoi.phone = poi.phone2;
                                                                  }

                                                                  realm.insertOrUpdate(rmPoi);
                                                            } catch (JSONException e) {
                                                                  e.printStackTrace();
                                                            }
                                                      }
                                                }
                                          }, new Realm.Transaction.OnSuccess() {
                                                @Override
                                                public void onSuccess() {
                                                      // Posted only after the insert commits, so listeners
                                                      // read the new points.
                                                      EventBus.getDefault().post(new LoadToMapEvent("poi"));
                                                }
                                          });
                                    }
                                    // Written whenever result is true, even when the array was
                                    // empty and nothing was replaced.
                                    String poisDate = res.getString("date");
                                    sharedPref.edit().putString("poisDate", poisDate).apply();
                              }
                        } catch (JSONException e) {
                              e.printStackTrace();
                        }
                  }

                  @Override
                  public void onFailure(int statusCode, Header[] headers, Throwable t, org.json.JSONObject response) {
                        super.onFailure(statusCode, headers, t, response);
                  }

                  @Override
                  public void onFailure(int statusCode, Header[] headers, Throwable t, org.json.JSONArray response) {
                        super.onFailure(statusCode, headers, t, response);
                  }

                  @Override
                  public void onFailure(int statusCode, Header[] headers, String resonse, Throwable t) {
                        super.onFailure(statusCode, headers, resonse, t);
                  }
            });
      }

      /**
       * Compares "pois_date" with the stored poisDate. A difference calls getPois; a match posts
       * the "poi" tag so the stored points are shown. The default here is null, and
       * date.equals(null) is false, so a removed key also leads to a download.
       */
      private static void checkPoisDate(final SharedPreferences sharedPref) {
            final boolean[] gettingPoisData = {false};

            RestClient.get("pois_date", new RequestParams(), new JsonHttpResponseHandler() {
                  @Override
                  public void onStart() {
                  }

                  @Override
                  public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
                        try {
                              if (statusCode == 200 && res.getBoolean("result")) {
                                    if (res.has("date")) {
                                          String date = res.getString("date");
                                          String sdate = sharedPref.getString("poisDate", null);
                                          if (!date.equals(sdate)) {
                                                gettingPoisData[0] = true;
                                                getPois(sharedPref);
                                          } else {
                                                // Posted without touching Realm, because the stored
                                                // points are taken as current.
                                                EventBus.getDefault().post(new LoadToMapEvent("poi"));
                                          }
                                    }
                              }
                        } catch (JSONException e) {
                              e.printStackTrace();
                        }
                  }

                  @Override
                  public void onFailure(int statusCode, Header[] headers, Throwable t, org.json.JSONObject response) {
                        super.onFailure(statusCode, headers, t, response);
                  }
            });
      }
}
