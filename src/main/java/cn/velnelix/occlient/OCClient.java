/*
 * Talks to a configured server over signed JSON requests and returns AR assets, start schemas and
 * preload data through AsyncCallback. Each request adds its query parameters to a TreeMap, signs
 * them with OCAuth, appends them to baseUrl plus a resource path, and loads the JSON through
 * JsonLoader. The reply is wrapped in an OCResponse, and its result object is parsed into the
 * model type. One lazily created OCCache, shared by all requests, decides whether fresh data
 * replaces cached data. It also supplies the cached copy when the server reports an error or the
 * request itself fails.
 */
package cn.velnelix.occlient;

import android.util.Log;

import cn.velnelix.occlient.net.AsyncCallback;
import cn.velnelix.occlient.net.Downloader;
import cn.velnelix.occlient.net.JsonLoader;

import java.util.TreeMap;

import org.json.JSONObject;

/**
 * OC云客户端类
 * 用于：与服务器会话并且管理资源下载
 *
 */

public class OCClient {

    private String TAG = OCClient.class.getSimpleName();
    /**
     * Path segments are added straight after this with no separator, so the address set through
     * setServerAddress must end in "/"; for example "x/" plus "startschema/" plus "42" gives
     * "x/startschema/42".
     */
    private String baseUrl = "";
    /**
     * Both credentials start empty, so requests made before setServerAccessKey are signed with
     * empty strings.
     */
    private String key = "";
    private String secret = "";
    private OCCache cache = null;

    /**
     * Takes the credentials as arguments, while the public overload passes in the configured ones.
     * A fresh server asset is downloaded only when the cache reports the stored one stale. On a
     * bad status or a failed request, it falls back to the asset cached under contentId.
     */
    private void loadARAsset(String contentId, String key, String secret, final AsyncCallback<OCARAsset> asyncCallback) {
        //ARAsset params
        TreeMap<String, String> asserParams = new TreeMap<>();
        //签名
        new OCAuth(key, secret).signParam(asserParams);
        // Captured as a final local so the anonymous callbacks below can reach the same cache
        // instance.
        final OCCache theCache = getCache();

        // Like the other requests, baseUrl already ends in "/".
        String url =  baseUrl + "assetslibrary/" + contentId;
        url = OCUtil.getInstent().addQueryParamToUrl(asserParams, url);

        JsonLoader.loadFromURL(url, new AsyncCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject t) {
                OCResponse ocResponse = OCResponse.fromJSONObject(t);
                if (ocResponse.isStatusCodeOK()) {
                    final OCARAsset theARAsset = OCARAsset.fromJSONObject(ocResponse.getResult());
                    // When the cache is still valid, the freshly parsed asset is returned as it is
                    // and no download happens.
                    if (theCache.isStillValidForAsset(theARAsset)) {
                        Log.d(TAG, "loadARAsset cache is still valid, use cache instead!");
                        asyncCallback.onSuccess(theARAsset);
                    } else {
                        String targetLocalPath = theARAsset.getLocalAbsolutePath();
                        // Passing true downloads the file again even when one is already there,
                        // because this path runs only when the cache is stale.
                        theARAsset.downloadContentToLocalPath(targetLocalPath, true, new AsyncCallback<String>() {
                            @Override
                            public void onSuccess(String t) {
                                // The cache is updated only after the download succeeds, so a
                                // failed download leaves the old cache entry and is reported
                                // through onFail without any cache fallback.
                                theCache.updateAsset(theARAsset);
                                asyncCallback.onSuccess(theARAsset);
                            }

                            @Override
                            public void onFail(Throwable t) {
                                asyncCallback.onFail( t );
                            }

                            @Override
                            public void onProgress(String t, float progress) {
                                asyncCallback.onProgress( t, progress );
                            }
                        });
                    }
                } else {
                    // A non-zero status code counts as an error. The cached asset is handed to
                    // onSuccess, so the caller cannot tell it apart from fresh data.
                    OCARAsset theARAsset = theCache.getAssetByContentID(contentId);
                    if (theARAsset != null) {
                        Log.d(TAG, "loadARAsset failed, use cache instead, error: " + ocResponse.toString());
                        asyncCallback.onSuccess(theARAsset);
                    } else {
                        // A missing error or msg field prints as "null" in this message.
                        asyncCallback.onFail(new Throwable("error: " + ocResponse.getError() + " msg: " + ocResponse.getMsg()));
                    }
                }
            }

            @Override
            public void onFail(Throwable t) {
                // Transport failures get the same cache fallback as error statuses, and the
                // original Throwable is passed on only when nothing is cached.
                OCARAsset theARAsset = theCache.getAssetByContentID(contentId);
                if (theARAsset != null) {
                    Log.d(TAG, "loadARAsset failed, use cache instead, error: " + t.toString());
                    asyncCallback.onSuccess(theARAsset);
                } else {
                    asyncCallback.onFail(t);
                }
            }

            @Override
            public void onProgress(String t, float progress) {
                asyncCallback.onProgress( t, progress );
            }
        });
    }


    //========
    //Public
    //========
    public void clearCache() {
        // Clears the cache entries and then deletes the downloaded asset and target directories,
        // so later requests have to download everything again.
        getCache().clearCache();
        OCUtil.getInstent().deleteQuietly( Downloader.assetsFullPath() );
        OCUtil.getInstent().deleteQuietly( Downloader.targetsFullPath() );
    }

    /**
     * Downloads the target's image to its local path and, once the download succeeds, loads that
     * file into the target. The same target instance is then passed to onSuccess.
     */
    public void downloadImageForARTarget(final OCARTarget target, final AsyncCallback<OCARTarget> asyncCallback) {

        // The image is downloaded again only when the cache says the target image needs updating.
        // Otherwise an existing local file is used as it is.
        boolean replace = getCache().shouldUpdateImageOfTarget(target);
        target.downloadContentToLocalPath(target.getLocalAbsolutePath(), replace, new AsyncCallback<String>() {
            @Override
            public void onSuccess(String t) {
                target.loadLocalImageFile();
                asyncCallback.onSuccess(target);
            }

            @Override
            public void onFail(Throwable t) {
                asyncCallback.onFail( t );
            }

            @Override
            public void onProgress(String t, float progress) {
                asyncCallback.onProgress( t, progress );
            }
        });
    }

    /**
     * Created on first use and kept for the client's lifetime, so every request and clearCache
     * work on one instance.
     */
    public OCCache getCache() {
        if (cache == null) {
            cache = new OCCache();
        }
        return cache;
    }

    public void loadARAsset(String bindingID, AsyncCallback<OCARAsset> asyncCallback) {
        // The bindingID is used as the content ID in the asset path, and the credentials set by
        // setServerAccessKey are used.
        loadARAsset(bindingID, key, secret, asyncCallback);
    }

    /**
     * Asks for the start schema with its AR bindings and details. A successful reply is always
     * returned fresh, and the cache is only rewritten when shouldUpdateCacheForSchema says so.
     * Errors fall back to the schema cached under schemaID.
     */
    public void loadStartSchema(final String schemaID, final AsyncCallback<OCSchema> asyncCallback) {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("loadARBindings", "true");
        params.put("withDetails", "true");
        String url = baseUrl + "startschema/" + schemaID;

        //签名
        new OCAuth(key, secret).signParam( params );

        final OCCache theCache = getCache();

        url = OCUtil.getInstent().addQueryParamToUrl(params, url);
        JsonLoader.loadFromURL( url, new AsyncCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject t) {
                OCResponse ocResponse = OCResponse.fromJSONObject(t);
                if (ocResponse.isStatusCodeOK()) {
                    OCSchema theSchema = OCSchema.fromJSONObject(ocResponse.getResult());
                    if (theCache.shouldUpdateCacheForSchema(theSchema)) {
                        Log.d(TAG, "loadStartSchema cache is modified, so update cache!");
                        theCache.updateSchema(theSchema);
                    }
                    asyncCallback.onSuccess(theSchema);
                } else {
                    OCSchema theSchema = theCache.getSchemaBySchemaID(schemaID);
                    if (theSchema != null) {
                        Log.d(TAG, "loadStartSchema failed, use cache instead, error: " + ocResponse.toString());
                        asyncCallback.onSuccess(theSchema);
                    } else {
                        asyncCallback.onFail(new Throwable("error: " + ocResponse.getError() + " msg: " + ocResponse.getMsg()));
                    }
                }
            }

            @Override
            public void onFail(Throwable t) {
                OCSchema theSchema = theCache.getSchemaBySchemaID(schemaID);
                if (theSchema != null) {
                    Log.d(TAG, "loadStartSchema failed, use cache instead, error: " + t.toString());
                    asyncCallback.onSuccess(theSchema);
                } else {
                    asyncCallback.onFail( t );
                }
            }

            @Override
            public void onProgress(String t, float progress) {
                asyncCallback.onProgress( t, progress );
            }
        });

    }

    /**
     * Loads the preload for a start schema and asks for active entries only. It uses the same
     * update-then-fallback flow as loadStartSchema, and the cache key is startSchemaUid.
     */
    public void preloadForStartSchema(final String startSchemaUid, final AsyncCallback<OCPreload> asyncCallback) {
        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("activeOnly", "true");
        String url = baseUrl + "preload/targets/schema/" + startSchemaUid;
        //签名
        new OCAuth(key, secret).signParam( params );

        //URL最终请求串
        url = OCUtil.getInstent().addQueryParamToUrl(params, url);

        final OCCache theCache = getCache();
        JsonLoader.loadFromURL( url, new AsyncCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject t) {
                OCResponse ocResponse = OCResponse.fromJSONObject(t);
                if (ocResponse.isStatusCodeOK()) {
                    OCPreload thePreload = OCPreload.fromJSONObject(ocResponse.getResult());
                    if (theCache.shouldUpdateCacheForPreload(thePreload)) {
                        Log.d(TAG, "preloadForStartSchema cache is modified, so update cache!");
                        theCache.updatePreload(thePreload);
                    }
                    asyncCallback.onSuccess(thePreload);
                } else {
                    OCPreload thePreload = theCache.getPreloadBySchemaID(startSchemaUid);
                    if (thePreload != null) {
                        Log.d(TAG, "preloadForStartSchema failed, use cache instead, error: " + ocResponse.toString());
                        asyncCallback.onSuccess(thePreload);
                    } else {
                        asyncCallback.onFail(new Throwable("error: " + ocResponse.getError() + " msg: " + ocResponse.getMsg()));
                    }
                }
            }

            @Override
            public void onFail(Throwable t) {
                OCPreload thePreload = theCache.getPreloadBySchemaID(startSchemaUid);
                if (thePreload != null) {
                    Log.d(TAG, "preloadForStartSchema failed, use cache instead, error: " + t.toString());
                    asyncCallback.onSuccess(thePreload);
                } else {
                    asyncCallback.onFail( t );
                }
            }

            @Override
            public void onProgress(String t, float progress) {
                asyncCallback.onProgress( t, progress );
            }

        });
    }

    /**
     * These values are read each time a request is made, so changing them affects only later
     * requests.
     */
    public void setServerAccessKey(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }

    public void setServerAddress(String address) {
        baseUrl = address;
    }

}
