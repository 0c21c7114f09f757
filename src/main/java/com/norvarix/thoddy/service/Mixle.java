/*
 * Wraps Volley for the app's JSON API. One lazily built singleton holds a request queue and an
 * image loader backed by a 50-entry bitmap cache. post and get build JsonObjectRequests with JSON
 * headers, adding an Authorization header while AppController_Thoddy.logged_in is set. The domain
 * calls (sendStat, getProfile, sendConnectRequest, getNearbyPlaces) each build a body or path,
 * call post or get, and turn the raw JSONObject into a model for the caller's ApiResponse.
 * getNearbyPlaces keeps its last request in a field so that a newer call cancels the older one
 * before it can report.
 */
package com.norvarix.thoddy.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.norvarix.thoddy.AppController_Thoddy;
import com.norvarix.thoddy.R;
import com.norvarix.thoddy.models.Place;
import com.norvarix.thoddy.models.Profile;
import com.norvarix.thoddy.utils.AppUtils;
import com.quickblox.core.helper.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that owns the app's single Volley request queue and image loader and sends every call
 * to R.string.Api_Url plus a relative path. Callbacks are reported as done(status, value), with value null
 * on failure.
 */
public class Mixle implements Serializable {
    private static final String TAG = "API";

    /**
     * Volatile so that the double-checked locking in getInstance sees a fully built instance from
     * any thread.
     */
    private static volatile Mixle sSoleInstance = null;
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    /**
     * Holds the context passed to the first getInstance call, and later calls never replace it; it
     * is used to read R.string.Api_Url and, through getApplicationContext, to build the queue.
     */
    private Context mContext;

    /**
     * Last request started by getNearbyPlaces, kept only so the next call can cancel it; it is not
     * cleared when that request finishes.
     */
    private Request nearbyRequest = null;

    private Mixle(Context context) {
        // Refuses a second construction once the singleton exists, such as one attempted by
        // reflection.
        if (sSoleInstance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        } else {
            mContext = context;
            // Must run before the ImageLoader is built, because the loader is bound to this queue.
            mRequestQueue = getRequestQueue();

            mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
                // With LruCache's default sizeOf each entry counts as 1, so this holds up to 50
                // bitmaps whatever their byte size and evicts the least recently used first.
                private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(50);

                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
    }

    /**
     * The context argument matters only on the very first call; once the instance exists it is
     * ignored.
     */
    public static Mixle getInstance(Context context) {
        if (sSoleInstance == null) {
            synchronized (Mixle.class) {
                if (sSoleInstance == null) sSoleInstance = new Mixle(context);
            }
        }

        return sSoleInstance;
    }

    public RequestQueue getRequestQueue() {
        // Built lazily from the application context rather than from the given context itself.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mContext.getApplicationContext());
        }

        return mRequestQueue;
    }

    /**
     * Serialization hook that replaces a deserialized copy with the existing singleton, or with
     * one made from the stored context, so only one instance stays in use.
     */
    protected Mixle readResolve() {
        return getInstance(mContext);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    /**
     * Sends json as the POST body to the API base URL followed by api. complete may be null for
     * fire-and-forget calls, and on any Volley error it receives done(false, null) with no detail
     * about the failure.
     */
    public void post(String api, final JSONObject json, final ApiResponse<JSONObject> complete, String cachekey) {
        final String request_url = mContext.getString(R.string.Api_Url) + api;
        final int request_type = Request.Method.POST;

        JsonObjectRequest postApi_Request = new JsonObjectRequest(request_type, request_url, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                if (complete != null)
                    complete.done(true, jsonObject);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (complete != null)
                    complete.done(false, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json");
                // Checked each time Volley asks for headers, so the header follows the login state
                // at send time, not when the request was built.
                if (AppController_Thoddy.logged_in)
                    headers.put("Authorization", AppUtils.base64EncodedCredentials);

                return headers;
            }

            @Override
            public String getCacheKey() {
                // A non-empty cachekey replaces Volley's URL-based default key. An empty string
                // falls back to the default key while caching stays on, because only null disables
                // caching below.
                return (!StringUtils.isEmpty(cachekey)) ? cachekey : super.getCacheKey();
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };

        // A null key turns caching off entirely, so every such call goes to the network; sendStat,
        // getProfile and sendConnectRequest all pass null.
        if (cachekey == null) {
            postApi_Request.setShouldCache(false);
        }

        getRequestQueue().add(postApi_Request);
    }

    /**
     * Works like post but sends no body, and returns the request so that callers such as
     * getNearbyPlaces can cancel it.
     */
    public Request get(String api, final ApiResponse<JSONObject> complete, String cachekey) {
        final String request_url = mContext.getString(R.string.Api_Url) + api;
        final int request_type = Request.Method.GET;

        JsonObjectRequest getApi_Request = new JsonObjectRequest(request_type, request_url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                if (complete != null)
                    complete.done(true, jsonObject);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (complete != null)
                    complete.done(false, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json");
                if (AppController_Thoddy.logged_in)
                    headers.put("Authorization", AppUtils.base64EncodedCredentials);

                return headers;
            }

            @Override
            public String getCacheKey() {
                return (!StringUtils.isEmpty(cachekey)) ? cachekey : super.getCacheKey();
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };

        if (cachekey == null) {
            getApi_Request.setShouldCache(false);
        }

        getRequestQueue().add(getApi_Request);

        return getApi_Request;
    }

    /**
     * Fire-and-forget tracking call: no callback is given, so success and failure are both silent.
     * On a fresh object, accumulate behaves like put.
     */
    public void sendStat(String id, String action) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.accumulate("id", id);
            jsonObject.accumulate("action", action);
            jsonObject.accumulate("platform", "android");
            post("advertisement/track", jsonObject, null, null);
        } catch (JSONException e) {
            Log.d(TAG, e.getMessage());
        }
    }

    /**
     * type names the JSON key the id is sent under, so type "user" with id 7 sends {"user":7}.
     * complete must not be null, because every path calls it.
     */
    public void getProfile(String type, final Integer id, final ApiResponse<Profile> complete) {
        JSONObject job = new JSONObject();
        try {
            job.put(type, id);
        } catch (JSONException e) {
            Log.d(TAG, "getProfile (1) " + type + " " + id + " " + e.getMessage());
            complete.done(false, null);
            return;
        }

        post("profile", job, new ApiResponse<JSONObject>() {
            @Override
            public void done(boolean status, JSONObject json) {
                if (status) {
                    // All seven user fields are required: a missing or mistyped one throws
                    // JSONException, and the caller gets done(false, null) instead of a partly
                    // filled Profile.
                    try {
                        JSONObject juser = json.getJSONObject("user");
                        Profile profile = new Profile();
                        profile.setId(juser.getInt("id"));
                        profile.setName(juser.getString("name"));
                        profile.setDescription(juser.getString("description"));
                        profile.setGender(juser.getInt("gender"));
                        profile.setAge(juser.getInt("age"));
                        profile.setConnected(juser.getInt("connected"));
                        profile.setQuickbloxId(juser.getInt("quickblox"));

                        complete.done(true, profile);
                    } catch (JSONException e) {
                        Log.d(TAG, "getProfile (2) " + id + " " + e.getMessage());
                        complete.done(false, null);
                    }
                } else {
                    complete.done(false, null);
                }
            }
        }, null);
    }

    /**
     * The response body is never read; success is reported as the constant 1 and failure as null.
     */
    public void sendConnectRequest(String type, final Integer id, final ApiResponse<Integer> complete) {
        JSONObject job = new JSONObject();
        try {
            job.put(type, id);
        } catch (JSONException e) {
            Log.d(TAG, "sendConnectRequest (1) " + type + " " + id + " " + e.getMessage());
            complete.done(false, null);
            return;
        }

        post("connect", job, new ApiResponse<JSONObject>() {
            @Override
            public void done(boolean status, JSONObject json) {
                if (status) {
                    complete.done(true, 1);
                } else {
                    complete.done(false, null);
                }
            }
        }, null);
    }

    public void getNearbyPlaces(final Double latitude, final Double longitude, final ApiResponse<ArrayList<Place>> callback) {
        // The coordinates become text through Double's string form, so 51.5 and -0.12 give the key
        // "nearby_51.5_-0.12" and the path "nearby/51.5/-0.12"; repeating the same coordinates
        // reuses Volley's cached response.
        String cKey = "nearby_" + latitude + "_" + longitude;

        // Volley delivers no response to a cancelled request, so an older, slower lookup cannot
        // report after a newer one has started.
        if(nearbyRequest!=null) {
            nearbyRequest.cancel();
            nearbyRequest = null;
        }

        nearbyRequest = get("nearby/" + latitude + "/" + longitude, new ApiResponse<JSONObject>() {
            @Override
            public void done(boolean status, JSONObject data) {
                if (status) {
                    try {
                        ArrayList<Place> places = new ArrayList<Place>();
                        JSONArray jsonArray = data.getJSONArray("locations");

                        // An empty list still counts as success: the caller gets done(true, empty
                        // list) while the message is left in the shared
                        // AppController_Thoddy.locationError.
                        if (jsonArray.length() == 0)
                            AppController_Thoddy.locationError = "No check-in locations around you.";

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject objPlace = jsonArray.getJSONObject(i);

                            // name, place_id, icon, vicinity and both coordinates are required, so
                            // one malformed entry fails the whole list; protected and shareinfo go
                            // through AppUtils.getFromJSON with false as the fallback argument.
                            Place plc = new Place(
                                    objPlace.getString("name"),
                                    objPlace.getString("place_id"),
                                    objPlace.getString("icon"),
                                    objPlace.getJSONObject("coordinate").getDouble("latitude"),
                                    objPlace.getJSONObject("coordinate").getDouble("longitude"),
                                    objPlace.getString("vicinity"),
                                    AppUtils.getFromJSON(objPlace, "protected", false),
                                    AppUtils.getFromJSON(objPlace, "shareinfo", false)
                            );

                            places.add(plc);
                        }

                        callback.done(true, places);
                    } catch (JSONException e) {
                        callback.done(false, null);
                    }
                } else {
                    callback.done(false, null);
                }
            }
        }, cKey);
    }
}
