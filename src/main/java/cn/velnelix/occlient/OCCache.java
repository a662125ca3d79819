/*
 * Keeps an in-memory index of preloads, start schemas and AR assets, each keyed by its own ID, and
 * mirrors it to a JSON file named cache_index in the support directory. The constructor loads that
 * file, and each update method stores a record and then rewrites the whole file. Targets are
 * indexed only while preloads are loaded from the file, taken from each preload's target list. The
 * shouldUpdate methods compare a fresh record's modified value with the cached one to decide
 * whether it changed.
 */
package cn.velnelix.occlient;

import android.util.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OCCache {
    private final String TAG = "GarreTix";

    /**
     * The index file's name and the names of its three top-level sections.
     */
    private final String kCacheIndex = "cache_index";
    private final String kCacheInfo_OCARPreloads = "OCARPreloads";
    private final String kCacheInfo_OCStartSchemas = "OCStartSchemas";
    private final String kCacheInfo_OCARAssets = "OCARAssets";
    private HashMap<String, OCPreload> preloadsBySchemaID = new HashMap<String, OCPreload>();
    private HashMap<String, OCSchema> schemasBySchemaID = new HashMap<String, OCSchema>();
    private HashMap<String, OCARAsset> assetsByContentID = new HashMap<String, OCARAsset>();
    private HashMap<String, OCARTarget> targetsByTargetID = new HashMap<String, OCARTarget>();

    /**
     * Exceptions not handled inside loadCacheInfo are logged here, leaving the cache with whatever
     * was loaded before the failure.
     */
    public OCCache() {
        try {
            loadCacheInfo();
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
    }


    /**
     * These four lookups return an empty string when the ID is not cached, so a record with a
     * non-empty modified value counts as changed against a missing entry.
     */
    private String getAssetLastModifiedFromContentID(String contentID) {
        OCARAsset asset = getAssetByContentID(contentID);
        if (asset == null)
            return "";
        return asset.getModified();
    }

    private String getPreloadLastModifiedFromSchemaID(String startSchemaID) {
        OCPreload preload = getPreloadBySchemaID(startSchemaID);
        if (preload == null)
            return "";
        return preload.getModified();
    }

    private String getSchemaLastModifiedFromSchemaID(String schemaID) {
        OCSchema schema = getSchemaBySchemaID(schemaID);
        if (schema == null)
            return "";
        return schema.getModified();
    }

    private String getTargetLastModifiedFromTargetID(String targetID) {
        OCARTarget target = getTargetByTargetID(targetID);
        if (target == null)
            return "";
        return target.getModified();
    }

    /**
     * A missing index (null content) leaves all maps empty. Sections load in the order preloads,
     * schemas, assets, and getJSONObject throws on a missing section, so a file without schemas
     * keeps its preloads but loads no schemas or assets.
     */
    private void loadCacheInfo() {
        try {
            String jsonStringContent = OCUtil.getInstent().readFileContentAsString(getCacheIndexPath());
            if (jsonStringContent == null)
                return;
            JSONObject json = new JSONObject(jsonStringContent);
            loadCacheInfo_OCARPreloads(json.getJSONObject(kCacheInfo_OCARPreloads));
            loadCacheInfo_OCStartSchemas(json.getJSONObject(kCacheInfo_OCStartSchemas));
            loadCacheInfo_OCARAssets(json.getJSONObject(kCacheInfo_OCARAssets));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each loader replaces its map rather than merging into it, and keys entries by the ID read
     * from the record, not by the JSON key; when records share an ID, only the last one iterated
     * is kept.
     */
    private void loadCacheInfo_OCARAssets(JSONObject json) throws JSONException {
        assetsByContentID = new HashMap<String, OCARAsset>();
        Iterator<?> iterator = json.keys();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            OCARAsset asset = OCARAsset.fromJSONObject(json.getJSONObject(key));
            assetsByContentID.put(asset.getContentId(), asset);
        }
    }

    private void loadCacheInfo_OCARPreloads(JSONObject json) throws JSONException {
        preloadsBySchemaID = new HashMap<String, OCPreload>();
        // The target map is rebuilt here alongside the preloads, so targets from every loaded
        // preload become reachable by target ID; a target ID seen in two preloads keeps the one
        // loaded later.
        targetsByTargetID = new HashMap<String, OCARTarget>();
        Iterator<?> iterator = json.keys();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            OCPreload preload = OCPreload.fromJSONObject(json.getJSONObject(key));
            List<OCARTarget> targets = preload.getTargets();
            for (OCARTarget target : targets) {
                targetsByTargetID.put(target.getTargetId(), target);
            }
            preloadsBySchemaID.put(preload.getStartSchemaId(), preload);
        }
    }

    private void loadCacheInfo_OCStartSchemas(JSONObject json) throws JSONException {
        schemasBySchemaID = new HashMap<String, OCSchema>();
        Iterator<?> iterator = json.keys();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();

            OCSchema schema = OCSchema.fromJSONObject(json.getJSONObject(key));
            schemasBySchemaID.put(schema.getStartSchemaId(), schema);
        }
    }

    /**
     * Rewrites the whole index from the three maps; targets are not written separately, since they
     * come back through the preload records. On a JSONException the error is printed and the file
     * is left unwritten.
     */
    private void saveCacheInfo() {
        try {
            JSONObject json = new JSONObject();
            json.put(kCacheInfo_OCARAssets, saveCacheInfo_OCARAssets());
            json.put(kCacheInfo_OCARPreloads, saveCacheInfo_OCARPreloads());
            json.put(kCacheInfo_OCStartSchemas, saveCacheInfo_OCStartSchemas());
            OCUtil.getInstent().saveJSONObjectToFile(json, getCacheIndexPath());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each record is saved as its stored JSON object under its own ID, which is the shape the
     * loaders read back.
     */
    private JSONObject saveCacheInfo_OCARAssets() throws JSONException {
        JSONObject json = new JSONObject();
        Collection<OCARAsset> assets = assetsByContentID.values();
        for (OCARAsset asset : assets) {
            json.put(asset.getContentId(), asset.getJsonObject());
        }
        return json;
    }

    private JSONObject saveCacheInfo_OCARPreloads() throws JSONException {
        //*********************************************** Preloads ***********************************************
        JSONObject json = new JSONObject();
        Collection<OCPreload> preloads = preloadsBySchemaID.values();
        for (OCPreload preload : preloads) {
            json.put(preload.getStartSchemaId(), preload.getJsonObject());
        }
        return json;
    }

    private JSONObject saveCacheInfo_OCStartSchemas() throws JSONException {
        JSONObject json = new JSONObject();
        Collection<OCSchema> schemas = schemasBySchemaID.values();
        for (OCSchema schema : schemas) {
            json.put(schema.getStartSchemaId(), schema.getJsonObject());
        }
        return json;
    }

    /**
     * Empties all four maps, writes the empty index, then deletes the index file, so the next
     * construction finds no file and starts empty.
     */
    public void clearCache() {
        assetsByContentID.clear();
        targetsByTargetID.clear();
        preloadsBySchemaID.clear();
        schemasBySchemaID.clear();
        saveCacheInfo();
        OCUtil.getInstent().deleteQuietly(this.getCacheIndexPath());
    }

    public OCARAsset getAssetByContentID(String contentID) {
        return assetsByContentID.get(contentID);
    }

    /**
     * Creates the support directory if needed on every call, so callers can write to the returned
     * path straight away.
     */
    String getCacheIndexPath() {
        //cache_index: 缓存索引文件
        String supportDirectory = OCUtil.getInstent().getSupportDirectory();
        OCUtil.getInstent().ensureDirectory(supportDirectory);
        return supportDirectory + "/" + kCacheIndex;
    }

    public OCPreload getPreloadBySchemaID(String schemaID) {
        return preloadsBySchemaID.get(schemaID);
    }

    public OCSchema getSchemaBySchemaID(String schemaID) {
        return schemasBySchemaID.get(schemaID);
    }

    public OCARTarget getTargetByTargetID(String targetID) {
        return targetsByTargetID.get(targetID);
    }

    /**
     * Exact negation of shouldUpdateCacheForAsset: true only when the cached modified text equals
     * the asset's.
     */
    public boolean isStillValidForAsset(OCARAsset asset) {
        return asset.getModified().equals(getAssetLastModifiedFromContentID(asset.getContentId()));
    }

    public boolean shouldUpdateCacheForAsset(OCARAsset asset) {
        return !asset.getModified().equals(getAssetLastModifiedFromContentID(asset.getContentId()));
    }

    public boolean shouldUpdateCacheForPreload(OCPreload preload) {
        return !preload.getModified().equals(getPreloadLastModifiedFromSchemaID(preload.getStartSchemaId()));
    }

    public boolean shouldUpdateCacheForSchema(OCSchema schema) {
        return !schema.getModified().equals(getSchemaLastModifiedFromSchemaID(schema.getStartSchemaId()));
    }

    /**
     * A target's modified value is the decimal text of a long and so is never empty, which means
     * an uncached target always counts as changed.
     */
    public boolean shouldUpdateImageOfTarget(OCARTarget target) {
        return !target.getModified().equals(getTargetLastModifiedFromTargetID(target.getTargetId()));
    }

    /**
     * Stores the asset, may start a replacing download of its content with no callback, then
     * rewrites the index.
     */
    public void updateAsset(OCARAsset asset) {
        assetsByContentID.put(asset.getContentId(), asset);
        if (shouldUpdateCacheForAsset(asset)) {
            asset.downloadContentToLocalPath(asset.getLocalAbsolutePath(), true, null);
        }
        saveCacheInfo();
    }

    /**
     * Replaces any preload with the same start schema ID and rewrites the index; the target map
     * stays as it was until the next load.
     */
    public void updatePreload(OCPreload preload) {
        preloadsBySchemaID.put(preload.getStartSchemaId(), preload);
        saveCacheInfo();
    }

    /**
     * Replaces any schema with the same start schema ID and rewrites the index.
     */
    public void updateSchema(OCSchema schema) {
        schemasBySchemaID.put(schema.getStartSchemaId(), schema);
        saveCacheInfo();
    }
}
