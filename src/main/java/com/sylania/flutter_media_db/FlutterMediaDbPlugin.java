/*
 * Bridges the Dart side's "flutter_media_db" method channel to the Android media helpers.
 * onMethodCall reads each call's argument map, turns integer ordinals into GetMedia enums and song
 * maps into Song objects, then replies with the result of GetMedia, M3UUtils or MediaRefresh.
 * Channel, context and GetMedia live in static fields set in onAttachedToEngine, so every instance
 * shares them. Activity attach and detach only swap the activity and context. Most calls reply
 * before returning; the two media refresh calls reply later from a listener.
 */
package com.sylania.flutter_media_db;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class FlutterMediaDbPlugin implements MethodChannel.MethodCallHandler, FlutterPlugin, ActivityAware {
    private static String TAG = "FlutterMediaDbPlugin";
    private static MethodChannel _channel;
    /**
     * Overwritten by every incoming call, so these hold only the most recent call and its reply
     * object.
     */
    private MethodChannel.Result _currResult;
    private MethodCall _currCall;
    private static Context mContext;
    private static Activity mActivity;
    private static FlutterMediaDbPlugin _instance;
    private static GetMedia _getMedia;

    /**
     * Tri-state result: 1 for true, 0 for false, -1 when the value is missing or not a Boolean.
     * Callers test == 1, so an absent flag counts as false.
     */
    private int getBoolean(Object value) {
        return (value instanceof Boolean) ? (((Boolean) value) ? 1 : 0) : -1;
    }

    /**
     * A missing or non-String argument becomes "", never null.
     */
    private String getString(Object value) {
        return (value instanceof String) ? (String) value : "";
    }

    /**
     * Only an Integer is accepted; anything else, including null, becomes -1.
     */
    private int getInt(Object value) {
        return (value instanceof Integer) ? (int) value : -1;
    }

    /**
     * The same -1 sentinel pattern as getInt, for Long, Float and Double values.
     */
    private long getLong(Object value) {
        return (value instanceof Long) ? (long) value : -1L;
    }

    private float getFloat(Object value) {
        return (value instanceof Float) ? (float) value : -1.0f;
    }

    private double getDouble(Object value) {
        return (value instanceof Double) ? (double) value : -1.0;
    }

    public FlutterMediaDbPlugin() {
        _instance = this;
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        mActivity = binding.getActivity();
        mContext = mActivity.getApplicationContext();
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        _channel = new MethodChannel(binding.getBinaryMessenger(), "flutter_media_db");
        _channel.setMethodCallHandler(this);
        mContext = binding.getApplicationContext();
        // GetMedia is created here with the application context; onMethodCall depends on it for
        // the list and group queries.
        _getMedia = new GetMedia(mContext);
    }

    @Override
    public void onDetachedFromActivity() {
        mActivity = null;
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        mActivity = null;
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Removing the handler stops further calls from being dispatched to this plugin.
        _channel.setMethodCallHandler(null);
        mContext = binding.getApplicationContext();
    }

    @Override
    public void onMethodCall(MethodCall call, final MethodChannel.Result result) {
        _currCall = call;
        _currResult = result;
        Map arguments = call.arguments();
        switch (call.method) {

            case "getList": {
                // These ints are used as enum ordinals. A missing or non-Integer value becomes -1,
                // and the values()[...] lookup then throws ArrayIndexOutOfBoundsException.
                int songKind = getInt(arguments.get("songKind"));
                int sortBy = getInt(arguments.get("sortBy"));
                int order = getInt(arguments.get("order"));
                String stringToSearch = getString(arguments.get("stringToSearch"));
                int minDuration = getInt(arguments.get("minDuration"));
                String showOnlyInFolder = getString(arguments.get("showOnlyInFolder"));
                result.success(_getMedia.getList(GetMedia.ListSongKind.values()[songKind], GetMedia.ListSongSortBy.values()[sortBy], GetMedia.ListSortOrder.values()[order], stringToSearch, minDuration, showOnlyInFolder));
                break;
            }

            case "getListSearch": {
                // Each search flag is false unless the Dart side sent exactly true.
                boolean searchInTitles = (getBoolean(arguments.get("searchInTitles")) == 1);
                boolean searchInArtists = (getBoolean(arguments.get("searchInArtists")) == 1);
                boolean searchInAlbums = (getBoolean(arguments.get("searchInAlbums")) == 1);
                String stringToSearch = getString(arguments.get("stringToSearch"));
                int minDuration = getInt(arguments.get("minDuration"));
                String showOnlyInFolder = getString(arguments.get("showOnlyInFolder"));
                result.success(
                        _getMedia.getList(stringToSearch, searchInTitles, searchInArtists, searchInAlbums, minDuration, showOnlyInFolder)
                );
                break;
            }

            case "getGroupsList": {
                int groupKind = getInt(arguments.get("groupKind"));
                int sortBy = getInt(arguments.get("sortBy"));
                int sortOrder = getInt(arguments.get("sortOrder"));
                String stringToSearch = getString(arguments.get("stringToSearch"));
                String additionalWhere = getString(arguments.get("additionalWhere"));
                boolean forceCounterForEachEntry = getBoolean(arguments.get("forceCounterForEachEntry")) == 1;
                int minDuration = getInt(arguments.get("minDuration"));
                String showOnlyInFolder = getString(arguments.get("showOnlyInFolder"));
                result.success(_getMedia.getGroupsList(GetMedia.ListGroupKind.values()[groupKind],
                        GetMedia.ListSongSortBy.values()[sortBy],
                        GetMedia.ListSortOrder.values()[sortOrder],
                        stringToSearch, additionalWhere, forceCounterForEachEntry, minDuration, showOnlyInFolder));
                break;
            }

            case "getGroupsTotalDuration": {
                int groupKind = getInt(arguments.get("groupKind"));
                String exactGroupName = getString(arguments.get("exactGroupName"));
                result.success(_getMedia.getGroupTotalDuration(GetMedia.ListGroupKind.values()[groupKind], exactGroupName));
                break;
            }

            case "getStoredPlaylistFiles": {
                int sortBy = getInt(arguments.get("sortBy"));
                // The "sortBy" argument is used here as an index into ListSortOrder, not
                // ListSongSortBy.
                result.success(GetMedia.getStoredPlaylistFiles(GetMedia.ListSortOrder.values()[sortBy]));
                break;
            }

            case "addSongToLimitedPlaylist": {
                int max = getInt(arguments.get("maxNumberOfEntries"));
                // The raw "song" value is handed to the Song constructor unconverted.
                Song song = new Song(arguments.get("song"));
                result.success(M3UUtils.addSongToLimitedPlaylist(mContext, song, max));
                break;
            }

            case "getM3UText": {
                List<Song> songs = null;
                List<Map> _songs;
                _songs = (List) arguments.get("songs");
                // A null or empty song list is answered with an error whose code is the message
                // text; otherwise each map becomes a Song.
                if ((_songs != null) && (!_songs.isEmpty())) {
                    String completeM3UFileName = getString(arguments.get("completeM3UFileName"));
                    boolean append = getBoolean(arguments.get("append")) == 1;
                    songs = new ArrayList<>();
                    for (Map s : _songs)
                        songs.add(new Song(s));
                    result.success(M3UUtils.getM3UText(mContext, songs, completeM3UFileName, append));
                } else
                    result.error("getM3UText: Not valid playlist passed to write!", null, null);
                break;
            }

            case "getExternalStorageDirectory": {
                result.success(Environment.getExternalStorageDirectory().toString());
                break;
            }

            case "writeM3U": {
                List<Song> songs = null;
                List<Map> _songs;
                // Unlike getM3UText, the songs list is read without a null or empty check, so the
                // caller must always send a list.
                _songs = (List) arguments.get("songs");
                String completeM3UFileName = getString(arguments.get("completeM3UFileName"));
                boolean append = getBoolean(arguments.get("append")) == 1;
                songs = new ArrayList<>();
                for (Map s : _songs)
                    songs.add(new Song(s));
                result.success(M3UUtils.writeM3U(mContext, songs, completeM3UFileName, append));
                break;
            }

            case "fastWritePL": {
                List<Map> _songs;
                _songs = (List) arguments.get("songs");
                if ((_songs != null) && (!_songs.isEmpty())) {
                    String completeM3UFileName = getString(arguments.get("completeM3UFileName"));
                    boolean append = getBoolean(arguments.get("append")) == 1;
                    // The song maps are passed on as-is, without building Song objects.
                    result.success(M3UUtils.fastWritePL((List) _songs, completeM3UFileName, append, null));
                } else
                    result.error("fastWritePL: Not valid playlist to write!", null, null);
                break;
            }

            case "fastReadPL": {
                String completeM3UFileName = getString(arguments.get("completeM3UFileName"));
                // A missing or empty file name is answered with null and no file is read.
                if ((completeM3UFileName == null) || (completeM3UFileName.isEmpty())) {
                    result.success(null);
                    break;
                }
                result.success(M3UUtils.fastReadPL(completeM3UFileName, null));

                break;
            }

            case "getSongArtwork": {
                String completeFileName = getString(arguments.get("completeFileName"));
                result.success(GetMedia.getSongArtwork(completeFileName));
                break;
            }

            case "updateSongsFromFilePaths": {
                List<Song> songs;
                List<Map> _songs = (List) arguments.get("songs");
                if ((_songs != null) && (_songs.size() > 0)) {
                    songs = new ArrayList<>();
                    for (Map s : _songs) {
                        Song song = new Song();
                        try {
                            // Only filePath is copied into each Song. A map without "filePath"
                            // throws NullPointerException, which is caught and leaves that Song
                            // without a path, but the Song is still added.
                            song.filePath = s.get("filePath").toString();
                        } catch (NullPointerException e) {
                        }
                        songs.add(song);
                    }
                } else
                    songs = null;
                // After a non-empty input the list is never empty, so in practice this error is
                // reached only when "songs" is null or empty.
                if ((songs == null) || (songs.isEmpty())) {
                    result.error("Not valid list of songs!", null, null);
                } else {
                    result.success(GetMedia.refreshSingleSongFromFilePathWithNameList(songs));
                }
                break;
            }

            case "getSingleSongFromFilePathWithNameList": {
                List fileNames = (List) arguments.get("fileNames");
                if ((fileNames == null) || (fileNames.isEmpty())) {
                    result.error("getSingleSongFromFilePathWithNameList no files passed!", null, null);
                } else {
                    boolean useOnlyFileName = getBoolean(arguments.get("useOnlyFileName")) == 1;
                    // keep only the part after the last '/'
                    if (useOnlyFileName) {
                        // The caller's list is rewritten in place. For example,
                        // "/sdcard/Music/a.mp3" becomes "a.mp3". A name without '/' gives
                        // lastIndexOf -1, so substring starts at 0 and the name is kept whole.
                        for (int i = 0; i < fileNames.size(); i++)
                            fileNames.set(i, ((String) fileNames.get(i)).substring(((String) fileNames.get(i)).lastIndexOf("/") + 1, ((String) fileNames.get(i)).length()));
                    }
                    List<Object> _res = GetMedia.getSingleSongFromFilePathWithNameList(fileNames, useOnlyFileName);
                    // remove not existing entries (song removed from library)
                    ListIterator<Object> lt = _res.listIterator();
                    while (lt.hasNext()) {
                        // Each returned map must hold a Boolean "exists"; a missing value fails on
                        // unboxing.
                        if (!(Boolean) ((Map) lt.next()).get("exists"))
                            lt.remove();
                    }
                    result.success(_res);
                }
                break;
            }

            case "mediaRefreshExternalStorage": {
                // The reply is sent once the refresh finishes, posted to the main thread.
                MediaRefresh mr = new MediaRefresh(mContext, new MediaRefresh.OnRefreshedListener() {
                    @Override
                    public void refreshed() {
                        // MethodChannel.Result must be answered on the platform's main thread,
                        // while refreshed() may be called from elsewhere.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                result.success(null);
                            }
                        });
                    }
                });
                // The case returns as soon as the refresh starts; the reply comes only through the
                // listener.
                mr.refreshExternalStorage();
                break;
            }

            case "mediaRefreshFiles": {
                List<String> filesToUpdate = (List) arguments.get("fileNames");
                if ((filesToUpdate == null) || (filesToUpdate.isEmpty())) {
                    // An error is returned at once and no refresh starts; otherwise the reply
                    // waits for the listener, like the external storage refresh.
                    result.error("mediaRefreshFiles no files passed!", null, null);
                    break;
                }
                MediaRefresh.refreshFiles(mContext, filesToUpdate, new MediaRefresh.OnRefreshedListener() {
                    @Override
                    public void refreshed() {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                result.success(null);
                            }
                        });
                    }
                });
                break;
            }

            default:
                // Any other method name is reported back to Dart as not implemented.
                result.notImplemented();
        }
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        mActivity = binding.getActivity();
        // Restores the activity and context cleared by onDetachedFromActivityForConfigChanges.
        mContext = mActivity.getApplicationContext();
    }
}
