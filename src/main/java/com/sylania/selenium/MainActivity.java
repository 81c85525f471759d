/*
 * Hosts the Flutter UI and answers one method channel that copies, moves, deletes, renames and
 * writes files, controls a sleep timer, reports the cache directory and hands over files the app
 * was opened or shared with. View and send intents pass through checkIntent and handleSendText,
 * which turn their URIs into local paths kept in sharedText until Dart fetches them with
 * getSharedFile. Copy, move, delete, rename and write calls first ask mustAskSAFPermission and
 * reply -1 when it holds, so Dart can call requestOpenDocument. The folder chosen there comes back
 * through onActivityResult into FileUtil.SAF_folder and a preference that onCreate reads on the
 * next start. Those file calls reply 1 for success and 0 for failure or missing names.
 */
package com.sylania.selenium;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.sylania.flutter_media_db.MediaRefresh;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MainActivity extends FlutterActivity {
    /**
     * The Dart side must open a channel with this exact name for its calls to reach the handler
     * below.
     */
    private static final String CHANNEL = "com.sylania.selenium.data";
    boolean DEBUG = false;
    FlutterEngine mFlutterEngine;

    /**
     * Last value sent through setPlayerState; it becomes -1 when the argument is not an Integer.
     */
    private int playerState = 0;
    /**
     * Paths from the latest view or send intent, in the order of its URIs; entries may be null,
     * and the list is set to null once getSharedFile has returned it.
     */
    private List<String> sharedText;

    /**
     * Application context, set in onCreate and set again at the start of every channel call.
     */
    Context mContext;

    /**
     * Reads the DISPLAY_NAME column from the first row of the provider's answer; a null cursor or
     * a missing column gives null.
     */
    public static String getContentName(ContentResolver resolver, Uri uri){
        Cursor cursor = resolver.query(uri, null, null, null, null);
        if (cursor == null) return null;
        cursor.moveToFirst();
        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        if (nameIndex >= 0) {
            String name = cursor.getString(nameIndex);
            cursor.close();
            return name;
        } else {
            cursor.close();
            return null;
        }
    }


    /**
     * Acts only on an OK result for the tree-picker request started by requestOpenDocument; a
     * cancelled picker or any other request code leaves the SAF folder as it was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_ACTION_OPEN_DOCUMENT_TREE && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            Log.i("MainActivity", "onActivityResult REQUEST_ACTION_OPEN_DOCUMENT_TREE: " + DocumentFile.fromTreeUri(this, uri).getUri().toString());

            grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // The persistable grant keeps read and write access to the tree after a restart, which
            // the saved rootFolderSAF preference depends on.
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            try {
                // The tree URI is kept URL-decoded, so an escape such as "%3A" becomes ":" and
                // "%2F" becomes "/"; UTF-8 is a required charset, so the empty catch is not
                // reached.
                FileUtil.SAF_folder = URLDecoder.decode(uri.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }

            // Saved under rootFolderSAF so onCreate can load it again.
            Utils.setPreference(mContext,"rootFolderSAF", FileUtil.SAF_folder);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context outlives this activity, so it can be kept in a field and passed
        // to FileUtil and ScheduleSleep.
        mContext = getApplication().getApplicationContext();
        // SD card roots that mustAskSAFPermission compares file paths against.
        sdCardPath = MediaRefresh.getSdCardPaths(mContext, false);
        // The folder picked on an earlier start is used again.
        FileUtil.SAF_folder = Utils.getPreference(mContext, "rootFolderSAF", "");
        // Handles the launch intent; intents that arrive while the activity runs come through
        // onNewIntent.
        checkIntent(getIntent());
    }

    /**
     * Registers the plugins, keeps the engine for onDestroy and installs the handler for CHANNEL;
     * each case in the switch answers through result.
     */
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);

        mFlutterEngine = flutterEngine;

        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL).setMethodCallHandler(
                (call, result) -> {
                    // Only the cases that read arguments use this map; getCacheDir, getSharedFile,
                    // requestOpenDocument, deleteSleepTimer, isSleepTimerAlreadyExists and
                    // scheduledTimeMs do not.
                    Map arguments = (Map) call.arguments;
                    mContext = getApplication().getApplicationContext();

                    switch(call.method){
                        case "getCacheDir":
                            result.success(mContext.getCacheDir().getAbsolutePath());
                            break;

                        case "getSharedFile":

                            if(DEBUG)Log.i("MAINACTIVITY", "############## onMethodCall: " + call.method + "  " + sharedText + "\n\n*");

                            result.success(sharedText);
                            // Clearing after the reply means a second getSharedFile gets null
                            // until a new intent fills the list again.
                            sharedText = null;
                            break;

                        case "setPlayerState":
                            // A value that is not an Integer becomes -1 through getInt.
                            playerState = getInt(arguments.get("playerState"));
                            if(DEBUG)Log.i("MAINACTIVITY", "############## onMethodCall: " + call.method + "  playerState: " + playerState);

                            result.success(null);
                            break;

                        case "requestOpenDocument":
                            requestOpenDocument();
                            // true only reports that the picker was started; the chosen folder
                            // arrives later in onActivityResult.
                            result.success(true);
                            break;

                        case "isWriteable":
                            String fNameW = getString(arguments.get("fileName"));
                            // A missing or non-string name becomes "" through getString, so the
                            // check then runs on new File("").
                            result.success( FileUtil.isWritable(new File(fNameW)) );
                            break;

                        case "copyFile":
                            String fileNameC = getString(arguments.get("fileName"));
                            String targetFileNameC = getString(arguments.get("targetFileName"));
                            // Both names must be present and non-empty; otherwise the reply is 0
                            // and nothing is touched.
                            if(fileNameC != null && !fileNameC.isEmpty() && targetFileNameC != null && !targetFileNameC.isEmpty()){
                                // necessario x SAF
                                if(mustAskSAFPermission(fileNameC)){
                                    // Nothing is copied; -1 tells Dart that folder access is
                                    // needed first.
                                    result.success(-1);
                                    break;
                                }

                                boolean isCopied = FileUtil.copyFile(mContext, new File(fileNameC), new File(targetFileNameC));
                                result.success(isCopied ? 1 : 0);
                            } else
                                result.success(0);

                            break;

                        case "moveFile":
                            // These variables were declared in the copyFile case; all cases of a
                            // switch share one scope.
                            fileNameC = getString(arguments.get("fileName"));
                            targetFileNameC = getString(arguments.get("targetFileName"));
                            if(fileNameC != null && !fileNameC.isEmpty() && targetFileNameC != null && !targetFileNameC.isEmpty()){
                                // necessario x SAF
                                if(mustAskSAFPermission(fileNameC)){
                                    // Nothing is moved; -1 asks Dart to get folder access first.
                                    result.success(-1);
                                    break;
                                }

                                boolean isMoved = FileUtil.moveFile(mContext, new File(fileNameC), new File(targetFileNameC));
                                result.success(isMoved ? 1 : 0);
                            } else
                                result.success(0);

                            break;
                        case "deleteFiles":
                            // The list is cast without checking its element types.
                            List<String> filesToDelete = (List<String>) arguments.get("fileNames");
                            if(filesToDelete != null && !filesToDelete.isEmpty()){
                                boolean isOK = true;
                                for (int i = 0; i < filesToDelete.size(); i++) {
                                    // Every path is checked before any deletion starts, so a -1
                                    // reply means no file was removed.
                                    if (mustAskSAFPermission(filesToDelete.get(i))) {
                                        isOK = false;
                                        break;
                                    }
                                }

                                if(!isOK) {
                                    result.success(-1);
                                    break;
                                }

                                // 1 only when every file was deleted.
                                for (int i = 0; i < filesToDelete.size(); i++) {
                                    // A failed deletion does not stop the loop; the remaining
                                    // files are still tried and only the final reply changes.
                                    boolean isDeleted = FileUtil.deleteFile(mContext, new File(filesToDelete.get(i)));
                                    if(!isDeleted) isOK = false;
                                    // A deleted .m3u playlist is also taken out of MediaStore;
                                    // other file types are not.
                                    if(isDeleted && filesToDelete.get(i).endsWith(".m3u")){
                                        MediaRefresh.deleteMediaStorePL(mContext, filesToDelete.get(i));
                                    }
                                }
                                result.success(isOK ? 1 : 0);
                            } else
                                result.success(0);

                            break;

                        case "renameFile":
                            String fileName = getString(arguments.get("fileName"));
                            String targetFileName = getString(arguments.get("targetFileName"));
                            // -1 means folder access is needed and nothing has been renamed.
                            if (mustAskSAFPermission(fileName)) {
                                result.success(-1);
                                break;
                            }

                            Log.d("", "renameFile : " + fileName + "  " + targetFileName);
                            File renameSrc = new File(fileName);
                            File renameTrg = new File(targetFileName);
                            // The rename is done as a move from the old path to the new one.
                            boolean isOK = FileUtil.moveFile(mContext, renameSrc, renameTrg);

                            // Only the source name's extension is checked; for a .m3u the old
                            // MediaStore entry is removed and one for the new path is added.
                            if(isOK && fileName.endsWith(".m3u")){
                                MediaRefresh.deleteMediaStorePL(mContext, fileName);
                                MediaRefresh.insertMediaStorePL(mContext, targetFileName);


                            }

                            result.success(isOK ? 1 : 0);
                            break;

                        case "writeFile":
                            fileName = getString(arguments.get("fileName"));
                            String fileContent = getString(arguments.get("text"));

                            // necessario x SAF
                            if(mustAskSAFPermission(fileName)){
                                result.success(-1);
                                break;
                            }

                            // The empty-name check runs after the SAF check, so an empty name
                            // replies 0.
                            if(fileName.isEmpty()) {
                                result.success(0);
                                break;
                            };

                            boolean isWritten = false;
                            try {
                                // The text goes first into a file from FileUtil.getTempFile and
                                // then onto fileName through FileUtil.moveFile, the same route the
                                // moveFile call uses.
                                File fPlaylist = FileUtil.getTempFile(mContext, new File("seleniumPL"));

                                FileOutputStream fos = new FileOutputStream(fPlaylist.getAbsolutePath());
                                // No charset is given, so the platform default encodes the text;
                                // closing the writer also closes fos.
                                try (OutputStreamWriter osw = new OutputStreamWriter(fos)) {
                                    osw.write(fileContent);
                                }

                                // isWritten stays false when writing the temporary file throws.
                                isWritten = FileUtil.moveFile(mContext, fPlaylist, new File(fileName));

                            } catch (IOException e) {
                                Log.e("MainActivity", "writeFile: Cannot write file: " + e.toString());
                            }

                            result.success(isWritten ? 1 : 0);
                            break;

                        case "setSleepTimer":
                            int seconds = getInt(arguments.get("seconds"));
                            int fadingDuration = getInt(arguments.get("fadingDuration"));

                            // An existing timer is cancelled before the new alarm is set, so this
                            // object holds one alarm at a time; missing seconds or fadingDuration
                            // arrive as -1.
                            if(scheduleSleep == null)
                                scheduleSleep = new ScheduleSleep();
                            else
                                scheduleSleep.cancelAlarm(mContext);

                            scheduleSleep.setAlarm(mContext, seconds, fadingDuration);
                            result.success(true);
                            break;

                        case "deleteSleepTimer":
                            // With no timer there is nothing to cancel.
                            if(scheduleSleep == null) {
                                result.success(true);
                                break;
                            }

                            scheduleSleep.cancelAlarm(mContext);
                            result.success(true);
                            break;

                        case "isSleepTimerAlreadyExists":
                            // false when no timer was ever created; otherwise ScheduleSleep
                            // decides.
                            if(scheduleSleep == null)
                                result.success(false);
                            else
                                result.success(scheduleSleep.isIsAlarmActive());
                            break;

                        case "scheduledTimeMs":
                            // -1 when no timer was ever created.
                            if(scheduleSleep == null)
                                result.success(-1);
                            else
                                result.success(scheduleSleep.scheduledTimeMs());
                            break;

                    }
                }
        );
    }

    /**
     * Each of these helpers returns the value only when the object has exactly that boxed type and
     * -1 otherwise; getBoolean gives 1 or 0, and an Integer 5 passed to getLong still gives -1.
     */
    private int getBoolean(Object o){
        if(o instanceof Boolean)
            return ((Boolean) o).booleanValue() ? 1 : 0;
        else return -1;
    }

    private int getInt(Object o){
        if(o instanceof Integer)
            return ((Integer) o).intValue();
        else return -1;
    }

    /**
     * null or any non-string gives "", so callers test for empty rather than null.
     */
    private String getString(Object o){
        if(o instanceof String)
            return (String) o;
        else return "";
    }

    private double getDouble(Object o){
        if(o instanceof Double)
            return ((Double) o).doubleValue();
        else return -1;
    }

    private long getLong(Object o){
        if(o instanceof Long)
            return ((Long) o).longValue();
        else return -1;
    }

    private float getFloat(Object o){
        if(o instanceof Float)
            return ((Float) o).floatValue();
        else return -1;
    }

    /**
     * Created on the first setSleepTimer and reused afterwards; until then the timer cases test it
     * for null.
     */
    ScheduleSleep scheduleSleep = null;

    @Override
    protected void onDestroy() {
        // The engine is set only once configureFlutterEngine has run, hence the null test.
        if (mFlutterEngine != null) mFlutterEngine.getPlatformViewsController().onDetachedFromJNI();
        super.onDestroy();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A new intent is handled like the launch intent and replaces sharedText.
        checkIntent(intent);
    }

    /**
     * Only VIEW, SEND or SEND_MULTIPLE with a MIME type fill sharedText; ACTION_RUN without a type
     * only logs when DEBUG is on.
     */
    void checkIntent(Intent intent){
        String action = intent.getAction();
        String type = intent.getType();
        if(DEBUG) Log.i("MAINACTIVITY", "@@@@@@@@@@@@@@@@@@@@@ checkIntent1: " + type + " ***** " + action + " ***** " + intent);
        if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            if (type != null) {
                if (DEBUG) Log.i("MAINACTIVITY", "@@@@@@@@@@@@@@@@@@@@@ checkIntent2: " + " OK");
                handleSendText(intent); // Handle text being sent
            }
        }

        if(Intent.ACTION_RUN.equals(action)){
            if (type == null) {
                if (DEBUG) Log.i("MAINACTIVITY", "@@@@@@@@@@@@@@@@@@@@@ checkIntent3: " + " " + intent.getExtras());
            }
        }
    }

    /**
     * Takes URIs from ClipData when it has items and from getData otherwise, then resolves each to
     * a path; sharedText gets a new list even when no URI resolves, e.g. two shared files give two
     * ClipData items and two entries.
     */
    void handleSendText(Intent intent) {
        if(DEBUG)Log.i("MAINACTIVITY", "@@@@@@@@@@@@@@@@@@@@@ handleSendText1: "  + intent);

        List<Uri> sharedFile = new ArrayList<>();
        sharedText = new ArrayList<>();

        // getClipData exists from JELLY_BEAN on; older versions fall back to getData alone.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && ( Intent.ACTION_VIEW.equals(intent.getAction()) || Intent.ACTION_SEND.equals(intent.getAction()) || Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()))) {
            if(DEBUG)Log.i("MAINACTIVITY", "@@@@@@@@@@@@@@@@@@@@@ handleSendText2: "  + intent);
            if(DEBUG)Log.i("MAINACTIVITY", "@@@@@@@@@@@@@@@@@@@@@ handleSendText2: clipData "  + intent.getClipData());
            if(DEBUG)Log.i("MAINACTIVITY", "@@@@@@@@@@@@@@@@@@@@@ handleSendText2: getData() "  + intent.getData());

            if(intent.getClipData() != null && intent.getClipData().getItemCount()>0){
                for(int i = 0; i < intent.getClipData().getItemCount(); i++){
                    sharedFile.add(intent.getClipData().getItemAt(i).getUri());
                }
            }else
                sharedFile.add(intent.getData());

            if(DEBUG)Log.i("MAINACTIVITY", "@@@@@@@@@@@@@@@@@@@@@ handleSendText2: URI "  + sharedFile);
        }else{
            if(DEBUG)Log.i("MAINACTIVITY", "@@@@@@@@@@@@@@@@@@@@@ handleSendText3: "  + intent);
            sharedFile.add(intent.getData());
        }

        if(sharedFile.size()>0){
            for(int i = 0; i< sharedFile.size(); i++) {
                if(DEBUG)Log.i("MAINACTIVITY", "@@@@@@@@@@@@@@@@@@@@@ handleSendText4: " + i + " --- " + sharedFile.get(i));

                // Each URI keeps its index; an entry that fails stays null.
                sharedText.add(null);
                try {
                    // getPath gives a direct file path when it finds one; a null URI or any other
                    // runtime error lands in the catch below and leaves the entry null.
                    sharedText.set(i, PathUtil.getPath(mContext, sharedFile.get(i)));

                    if(DEBUG)Log.i("MAINACTIVITY", "@@@@@@@@@@@@@@@@@@@@@ handleSendText5: " + sharedText.get(i));

                    if (sharedText.get(i) == null){
                        // With no path, the whole content is read into memory and copied into the
                        // cache dir under its display name, and the copy's path is used.
                        byte[] bytes = PathUtil.getBytesFromUri(sharedFile.get(i), this);

                        if(bytes != null){
                            String fileName = getContentName(getContentResolver(), sharedFile.get(i));
                            // A null display name turns into the file name "null" through
                            // String.valueOf below.
                            String cacheDirPath = getCacheDir().toString();
                            // only the last path segment, so the copy stays inside the cache dir
                            File fileDst = new File(cacheDirPath + "/" + new File(String.valueOf(fileName)).getName());
                            boolean isOK = false;

                            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fileDst))) {
                                bos.write(bytes);
                                bos.flush();
                                isOK = true;
                            } catch (IOException e) {}

                            if(DEBUG)Log.i("MAINACTIVITY", "@@@@@@@@@@@@@@@@@@@@@ handleSendText6: " + isOK + "  " + bytes.length + "  *****   " + fileName);

                            // When writing fails the entry stays null.
                            if(isOK)
                                sharedText.set(i, fileDst.getAbsolutePath());
                        }
                    }
                } catch (RuntimeException ignored) { }
            }
        }
    }

    /**
     * SD card roots from onCreate; null or empty turns the SAF check off.
     */
    private List<String> sdCardPath;

    /**
     * true only when no SAF folder is saved, SD roots are known and the file lies under one of
     * them without being directly writable; once a folder is saved this returns false for every
     * path.
     */
    public boolean mustAskSAFPermission(String fileName){
        boolean mustAskSAFPermission = false;

        if("".equals(FileUtil.SAF_folder) && sdCardPath != null && !sdCardPath.isEmpty()){
            boolean onsdCard = false;
            for(int i = 0; i< sdCardPath.size(); i++){
                if(fileName.startsWith(sdCardPath.get(i))  && !FileUtil.isWritable(new File(fileName))){
                    onsdCard = true;
                }
            }

            // necessario x SAF
            if("".equals(FileUtil.SAF_folder) && onsdCard) {
                mustAskSAFPermission = true;
            }
        }

        return mustAskSAFPermission;
    }

    /**
     * Request code that onActivityResult matches.
     */
    private static int REQUEST_ACTION_OPEN_DOCUMENT_TREE = 1003;

    /**
     * Opens the system folder picker; its answer comes to onActivityResult.
     */
    public void requestOpenDocument() {
        Intent safIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        startActivityForResult(safIntent, REQUEST_ACTION_OPEN_DOCUMENT_TREE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(DEBUG) Log.i("MAINACTIVITY", "############## onResume: ");
    }

    @Override
    protected void onPause() {
        // With an empty action the stored intent no longer matches VIEW, SEND or SEND_MULTIPLE, so
        // checking it again adds nothing to sharedText.
        getIntent().setAction("");

        if(DEBUG) Log.i("MAINACTIVITY", "############## onPause()");
        super.onPause();
    }

}
