/*
 * Keeps the app's local chat state in one SQLite database: the signed-in user and their providers,
 * the device record, conversations, contacts, participants, avatars, pending messages, and comic
 * frames with their images and per-avatar metadata. Each public method opens the helper's
 * database, builds ContentValues or a query from the shared column constants, and maps cursor rows
 * to model objects through the static populate helpers, which adapters may also call on cursors
 * this class returns. The user and device are cached in fields after the first read or update, so
 * later reads skip the database. Frame writes put the image into its own table and the metadata
 * into three child tables inside the caller's transaction. Flags are mostly stored as the text
 * "true"/"false", while attachment readiness and message upload state use 1 and 0.
 */
package com.galviren.comicchat.State;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.galviren.comicchat.Model.ChatService.AvatarAttachment;
import com.galviren.comicchat.Model.ChatService.ChatAvatar;
import com.galviren.comicchat.Model.ChatService.ChatContact;
import com.galviren.comicchat.Model.ChatService.ChatDevice;
import com.galviren.comicchat.Model.ChatService.ChatMessage;
import com.galviren.comicchat.Model.ChatService.ChatParticipant;
import com.galviren.comicchat.Model.ChatService.ChatUser;
import com.galviren.comicchat.Model.ChatService.Conversation;
import com.galviren.comicchat.Model.ChatService.FrameAvatar;
import com.galviren.comicchat.Model.ChatService.FrameMetadata;
import com.galviren.comicchat.Model.ChatService.FrameResponse;
import com.galviren.comicchat.Model.DataProvider;
import com.galviren.comicchat.Model.ProviderType;
import com.galviren.comicchat.PubSub.ChatEvent;
import com.galviren.comicchat.PubSub.PubSubBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

public class ComixDatabase extends SQLiteOpenHelper{
    public static final String DATABASE_NAME = "ccdb";
    /**
     * SQLiteOpenHelper compares this with the stored version and calls onUpgrade with the older
     * number. The fall-through switch there covers old versions 1 to 4.
     */
    private static final int DATABASE_VERSION = 5;

    private static final String TAG = "ComixDatabase";

    /**
     * Column names are shared between tables, so one constant such as KEY_UID or KEY_ID names a
     * column in several tables with a table-specific meaning.
     */
    public static final String KEY_ADDRESS_BOOK_ID = "ab_id";
    public static final String KEY_ID = "id";
    private static final String KEY_UID = "uid";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_OS = "os";
    private static final String KEY_VIEWED = "viewed";
    private static final String KEY_LAST_UPDATED = "last_updated";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PLATFORM = "platform";
    private static final String KEY_NAME = "name";
    private static final String KEY_TOPIC = "topic";
    private static final String KEY_PLATFORM_TYPE = "platform_type";
    private static final String KEY_MESSAGE_ID = "message_id";
    private static final String KEY_VERIFIED = "verified";
    private static final String KEY_AVATAR = "avatar";
    private static final String KEY_DEVICE_MODEL = "model";
    private static final String KEY_EMOTE = "emote";
    private static final String KEY_TYPE = "media_type";
    private static final String KEY_VERSION = "version";
    private static final String KEY_URI = "uri";
    private static final String KEY_DUID = "duid";
    private static final String KEY_FRAME_AVATAR_ID = "frameavatarid";
    private static final String KEY_CONTENT_UPLOADED = "uploaded";
    private static final String KEY_IS_READY = "isready";
    private static final String KEY_PROVIDER_ID = "providerid";


    public static final String KEY_CONVERSATION_ID = "conversation_id";
    private static final String KEY_FRAME_ID = "frame_id";
    private static final String KEY_TEXT = "message_text";
    private static final String KEY_LAST_FRAME = "last_frame";
    private static final String KEY_ENDPOINT = "endpoint";
    private static final String KEY_IMAGE_BLOB = "image_data";
    private static final String KEY_X = "x";
    private static final String KEY_Y = "y";

    /**
     * This column is not in CREATE_FRAMES_TABLE. It exists only through MODIFY_FRAMES_TABLE, which
     * both onCreate and the version-3 upgrade step run.
     */
    private static final String KEY_FRAME_IS_SELECTED = "isselected";

    private static final String KEY_PROVIDER_TOKEN = "providertoken";


    /**
     * Table names are public so other classes can build queries or observe changes by table.
     */
    public static final String TABLE_CONVERSATIONS = "conversations";
    public static final String TABLE_CONTACTS = "contacts";
    public static final String TABLE_PARTICIPANTS = "participants";
    public static final String TABLE_AVATARS = "avatars";
    public static final String TABLE_MESSAGES = "messages";
    public static final String TABLE_DEVICE = "chatdevice";
    public static final String TABLE_USER = "users";

    // Synching Tables
    public static final String TABLE_FRAME_MESSAGES = "framemessages";
    public static final String TABLE_FRAMES = "frames";
    public static final String TABLE_FRAME_AVATARS = "frameavatars";
    public static final String TABLE_AVATAR_ATTACHMENTS = "avatarattachments";

    public static final String TABLE_PROVIDERS = "providers";

    public static final String TABLE_FRAME_IMAGES = "frameimages";

    /**
     * Joins the names with bare commas, for example {"id","x"} becomes "id,x". An empty array
     * gives an empty string, which would leave a SELECT with no column list.
     */
    private static String join(String[] array) {
        final StringBuilder stringBuilder = new StringBuilder();
        for (String el : array) {
            if (stringBuilder.length() > 0) {
                stringBuilder.append(",");
            }
            stringBuilder.append(el);
        }
        return stringBuilder.toString();
    }

    /**
     * last_updated and last_frame are written as String.valueOf(long). SQLite's INTEGER affinity
     * stores numeric text as an integer, so ordering by last_updated sorts by number.
     */
    private static final String CREATE_CONVERSATIONS_TABLE =
            "CREATE TABLE " + TABLE_CONVERSATIONS +
                    " (" + KEY_UID + " TEXT NOT NULL PRIMARY KEY, " +
                    KEY_TOPIC + " TEXT NOT NULL, " +
                    KEY_LAST_UPDATED + " INTEGER NULL, " +
                    KEY_AVATAR + " INTEGER NULL, " +
                    KEY_LAST_FRAME + " BIGINT NULL);";

    private static final String CREATE_AVATARS_TABLE =
            "CREATE TABLE " + TABLE_AVATARS +
                    " (" + KEY_ID + " INTEGER NOT NULL PRIMARY KEY, " +
                    KEY_NAME + " TEXT NOT NULL, " +
                    KEY_IMAGE_BLOB + " BLOB NULL, " +
                    KEY_VERSION + " INTEGER NOT NULL, " +
                    KEY_URI + " TEXT NOT NULL); ";

    /**
     * verified is written as the text "true"/"false". readDevice parses it back with
     * Boolean.parseBoolean.
     */
    private static final String CREATE_DEVICE_TABLE =
            "CREATE TABLE " + TABLE_DEVICE +
                    " (" + KEY_UID + " TEXT NOT NULL PRIMARY KEY, " +
                    KEY_VERSION + " INTEGER NOT NULL, " +
                    KEY_DEVICE_MODEL + " TEXT NOT NULL," +
                    KEY_ENDPOINT + " TEXT NULL, " +
                    KEY_VERIFIED + " BOOLEAN NOT NULL, " +
                    KEY_OS + " TEXT NULL, " +
                    KEY_PLATFORM + " TEXT NULL, " +
                    KEY_PLATFORM_TYPE + " INTEGER, " +
                    KEY_DUID + " TEXT NULL); ";

    private static final String CREATE_USER_TABLE =
            "CREATE TABLE " + TABLE_USER +
                    " (" + KEY_UID + " TEXT NOT NULL PRIMARY KEY, " +
                    KEY_USERNAME + " TEXT NOT NULL, " +
                    KEY_EMAIL + " TEXT NOT NULL, " +
                    KEY_AVATAR + " INTEGER NOT NULL); ";

    /**
     * BIGINT has INTEGER affinity, so a frame id written as a decimal string is stored as an
     * integer and sorts numerically. image_data is kept in the schema, but frame images now go to
     * frameimages.
     */
    private static final String CREATE_FRAMES_TABLE =
            "CREATE TABLE " + TABLE_FRAMES +
                    " (" + KEY_ID + " BIGINT NOT NULL PRIMARY KEY, " +
                    KEY_CONVERSATION_ID + " TEXT NOT NULL, " +
                    KEY_IMAGE_BLOB + " BLOB NULL, " +
                    KEY_VERSION + " INTEGER, " +
                    KEY_VIEWED + " BOOLEAN NOT NULL); ";

    /**
     * The DEFAULT (0) gives existing rows a value when the NOT NULL column is added.
     * Boolean.parseBoolean("0") is false, so such rows read as unselected.
     */
    private static final String MODIFY_FRAMES_TABLE =
            "ALTER TABLE " + TABLE_FRAMES +
            " ADD COLUMN " + KEY_FRAME_IS_SELECTED +
            " BOOLEAN NOT NULL DEFAULT (0)";

    private static final String CREATE_CONTACTS_TABLE =
            "CREATE TABLE " + TABLE_CONTACTS +
                    " (" + KEY_UID + " TEXT NOT NULL PRIMARY KEY, " +
                    KEY_USERNAME + " TEXT NOT NULL, " +
                    KEY_AVATAR + " INTEGER NOT NULL); ";

    /**
     * The UNIQUE ... ON CONFLICT REPLACE clause makes a second insert for the same user and
     * conversation replace the earlier row instead of failing. createParticipant relies on this
     * and does no existence check.
     */
    private static final String CREATE_PARTICIPANTS_TABLE =
            "CREATE TABLE " + TABLE_PARTICIPANTS +
                    " (" + KEY_UID + " TEXT NOT NULL, " +
                    KEY_USERNAME + " TEXT NOT NULL, " +
                    KEY_CONVERSATION_ID + " TEXT NOT NULL," +
                    KEY_AVATAR + " INTEGER NOT NULL, " +
                    "UNIQUE(" + KEY_UID + "," + KEY_CONVERSATION_ID + ")" +
                    " ON CONFLICT REPLACE); ";

    private static final String CREATE_MESSAGES_TABLE =
            "CREATE TABLE " + TABLE_MESSAGES +
                    " (" + KEY_UID + " TEXT NOT NULL PRIMARY KEY, " +
                    KEY_TEXT + " TEXT NULL, " +
                    KEY_EMOTE + " INTEGER NULL, " +
                    KEY_MESSAGE_ID + " INTEGER NULL, " +
                    KEY_CONVERSATION_ID + " TEXT NULL, " +
                    KEY_IMAGE_BLOB + " BLOB NULL, " +
                    KEY_URI + " TEXT NULL, " +
                    KEY_TYPE + " INTEGER NULL, " +
                    KEY_CONTENT_UPLOADED + " INTEGER NULL); ";

    /**
     * One row per avatar placed in a frame. id is supplied by the caller from FrameAvatar.Id, not
     * generated, and frame_id links the row to frames.id.
     */
    private static final String CREATE_FRAME_AVATAR_TABLE =
            "CREATE TABLE " + TABLE_FRAME_AVATARS +
                    " (" + KEY_ID + " INTEGER NOT NULL PRIMARY KEY, " +
                    KEY_UID + " TEXT NULL, " +
                    KEY_USERNAME + " TEXT NULL, " +
                    KEY_X + " REAL NULL, " +
                    KEY_Y + " REAL NULL, " +
                    KEY_FRAME_ID + " INTEGER NOT NULL); ";

    /**
     * frameavatarid is the primary key, so each frame avatar has at most one attachment row.
     * writeFrameMetadata updates by that key before it tries an insert.
     */
    private static final String CREATE_FRAME_ATTACHMENT_TABLE =
            "CREATE TABLE " + TABLE_AVATAR_ATTACHMENTS +
                    " (" + KEY_FRAME_AVATAR_ID + " INTEGER NOT NULL PRIMARY KEY, " +
                    KEY_MESSAGE_ID + " INTEGER NULL, " +
                    KEY_NAME + " TEXT NULL, " +
                    KEY_TYPE + " INTEGER NOT NULL, " +
                    KEY_FRAME_ID + " INTEGER NOT NULL, " +
                    KEY_IS_READY + " INTEGER NOT NULL, " +
                    KEY_URI + " TEXT NULL); ";

    /**
     * message_id is the primary key, so a message id can belong to only one frame avatar across
     * all frames.
     */
    private static final String CREATE_FRAME_MESSAGE_TABLE =
            "CREATE TABLE " + TABLE_FRAME_MESSAGES +
                    " (" + KEY_MESSAGE_ID + " INTEGER NOT NULL PRIMARY KEY, " +
                    KEY_TEXT + " TEXT NULL, " +
                    KEY_TYPE + " INTEGER NOT NULL, " +
                    KEY_FRAME_ID + " INTEGER NOT NULL, " +
                    KEY_FRAME_AVATAR_ID + " INTEGER NOT NULL); ";

    /**
     * AUTOINCREMENT assigns the id. updateUser treats DataProvider.Id > 0 as an already stored
     * row.
     */
    private static final String CREATE_PROVIDERS_TABLE =
            "CREATE TABLE " + TABLE_PROVIDERS +
                    " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    KEY_TYPE + " INTEGER NOT NULL, " +
                    KEY_PROVIDER_ID + " TEXT NOT NULL, " +
                    KEY_PROVIDER_TOKEN + " TEXT NULL); ";

    /**
     * Holds frame images keyed by the same id as frames. deleteFrame removes a frame's row in both
     * tables.
     */
    private static final String CREATE_FRAMES_IMAGE_TABLE =
            "CREATE TABLE " + TABLE_FRAME_IMAGES +
                    " (" + KEY_ID + " BIGINT NOT NULL PRIMARY KEY, " +
                    KEY_IMAGE_BLOB + " BLOB NULL);";


    private static final String[] CONVERSATION_COLUMNS =
            {KEY_UID, KEY_TOPIC, KEY_LAST_UPDATED, KEY_AVATAR, KEY_LAST_FRAME};

    /**
     * Includes isselected, so populateFrameFromCursor fills IsSelected for queries built from this
     * list. The union projections leave it out.
     */
    public static final String [] FRAMES_COLUMNS =
            {KEY_ID, KEY_CONVERSATION_ID, KEY_IMAGE_BLOB, KEY_VERSION, KEY_VIEWED,KEY_FRAME_IS_SELECTED};

    public static final String [] FRAME_IMAGES_COLUMNS =
            {KEY_ID, KEY_IMAGE_BLOB};

    private static final String [] CONTACTS_COLUMNS =
            {KEY_UID, KEY_USERNAME, KEY_AVATAR};

    private static final String [] PARTICIPANTS_COLUMNS =
            {KEY_UID, KEY_USERNAME, KEY_AVATAR, KEY_CONVERSATION_ID};

    private static final String [] AVATARS_COLUMNS =
            {KEY_ID, KEY_NAME, KEY_URI, KEY_IMAGE_BLOB, KEY_VERSION};

    private static final String [] USER_COLUMNS = {KEY_UID, KEY_USERNAME, KEY_EMAIL, KEY_AVATAR};

    /**
     * readDevice reads columns by position, so this order must match the indices 0 to 8 used
     * there.
     */
    private static final String [] DEVICE_COLUMNS =
            {KEY_UID, KEY_VERSION, KEY_DEVICE_MODEL, KEY_ENDPOINT, KEY_VERIFIED, KEY_OS, KEY_PLATFORM,
            KEY_PLATFORM_TYPE, KEY_DUID};

    private static final String [] MESSAGE_COLUMNS =
            {KEY_UID, KEY_TEXT, KEY_EMOTE, KEY_MESSAGE_ID, KEY_CONVERSATION_ID, KEY_IMAGE_BLOB,
            KEY_URI, KEY_TYPE, KEY_CONTENT_UPLOADED};

    private static final String [] FRAME_AVATAR_COLUMNS =
            {KEY_ID, KEY_UID, KEY_USERNAME, KEY_X, KEY_Y, KEY_FRAME_ID};

    private static final String [] FRAME_ATTACHMENT_COLUMNS =
            {KEY_FRAME_AVATAR_ID, KEY_MESSAGE_ID, KEY_NAME, KEY_TYPE, KEY_FRAME_ID, KEY_IS_READY, KEY_URI};

    private static final String [] FRAME_MESSAGE_COLUMNS =
            {KEY_MESSAGE_ID, KEY_TEXT, KEY_TYPE, KEY_FRAME_ID, KEY_FRAME_AVATAR_ID};

    private static final String [] PROVIDER_COLUMNS =
            {KEY_ID, KEY_TYPE, KEY_PROVIDER_ID, KEY_PROVIDER_TOKEN};

    /**
     * Comma-joined projections, computed once at class load for the raw SQL queries below.
     */
    private static final String FRAMES_COLUMN_STRING = join(FRAMES_COLUMNS);

    private static final String CONVERSATION_COLUMN_STRING = join(CONVERSATION_COLUMNS);

    private static final String DEVICE_COLUMN_STRING = join(DEVICE_COLUMNS);

    private static final String USER_COLUMN_STRING = join(USER_COLUMNS);

    private static final String AVATAR_COLUMN_STRING = join(AVATARS_COLUMNS);

    private static final String CONTACTS_COLUMN_STRING = join(CONTACTS_COLUMNS);

    private static final String PARTICIPANTS_COLUMN_STRING = join(PARTICIPANTS_COLUMNS);

    private static final String MESSAGE_COLUMN_STRING = join(MESSAGE_COLUMNS);

    private static final String FRAME_AVATAR_COLUMN_STRING = join(FRAME_AVATAR_COLUMNS);

    private static final String FRAME_ATTACHMENT_COLUMN_STRING = join(FRAME_ATTACHMENT_COLUMNS);

    private static final String FRAME_MESSAGE_COLUMN_STRING = join(FRAME_MESSAGE_COLUMNS);

    /**
     * UNION pairs columns by position. This list and MESSAGES_UNION_COLUMNS must keep the same
     * count (14) and order, with NULL placeholders for columns a table lacks. rowtype 0 marks
     * frame rows, and rowid is exposed as _id for Android's CursorAdapter.
     */
    private static final String [] FRAMES_UNION_COLUMNS =
            {"0 as rowtype",
            "rowid as _id",
            KEY_ID,
            KEY_CONVERSATION_ID,
            KEY_IMAGE_BLOB,
            KEY_VERSION,
            KEY_VIEWED,
            "NULL as " + KEY_UID,
            "NULL as " + KEY_TEXT,
            "NULL as " + KEY_EMOTE,
            "NULL as " + KEY_MESSAGE_ID,
            "NULL as " + KEY_URI,
            "NULL as " + KEY_TYPE,
            "NULL as " + KEY_CONTENT_UPLOADED};

    private static final String [] MESSAGES_UNION_COLUMNS =
            {"1 as rowtype",
                    "rowid as _id",
                    "NULL as " + KEY_ID,
                    KEY_CONVERSATION_ID,
                    KEY_IMAGE_BLOB,
                    "NULL as " + KEY_VERSION,
                    "NULL as" + KEY_VIEWED,
                    KEY_UID,
                    KEY_TEXT,
                    KEY_EMOTE,
                    KEY_MESSAGE_ID,
                    KEY_URI,
                    KEY_TYPE,
                    KEY_CONTENT_UPLOADED};

    private static final String FRAMES_UNION_COLUMN_STRING = join(FRAMES_UNION_COLUMNS);

    private static final String MESSAGES_UNION_COLUMN_STRING = join(MESSAGES_UNION_COLUMNS);

    /**
     * Paired by position with CONTACT_UNION_COLUMNS for getConversationsCursor. Each has eight
     * entries, and rowtype 0 marks conversations and 1 marks contacts.
     */
    private static final String [] CONVERSATION_UNION_COLUMNS =
            {"0 as rowtype",
                    "rowid as _id",
                    KEY_UID,
                    KEY_TOPIC,
                    KEY_LAST_UPDATED,
                    KEY_AVATAR,
                    KEY_LAST_FRAME,
                    "NULL as " + KEY_USERNAME};

    private static final String [] CONTACT_UNION_COLUMNS =
            {"1 as rowtype",
                    "rowid as _id",
                    KEY_UID,
                    "NULL as " + KEY_TOPIC,
                    "NULL as " + KEY_LAST_UPDATED,
                   KEY_AVATAR,
                    "NULL as " + KEY_LAST_FRAME,
                    KEY_USERNAME};

    private static final String CONVERSATION_UNION_COLUMN_STRING = join(CONVERSATION_UNION_COLUMNS);

    private static final String CONTACT_UNION_COLUMN_STRING = join(CONTACT_UNION_COLUMNS);

    /**
     * Cached device. It is filled by readDevice or updateDevice and never cleared, so readDevice
     * does not see changes written to the table by other paths.
     */
    private ChatDevice _device;
    /**
     * Cached user. It is filled by readUser or updateUser and returned without a query on later
     * readUser calls.
     */
    private ChatUser _user;

    /**
     * Opens nothing yet. SQLiteOpenHelper creates or upgrades the database on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public ComixDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Builds every table in one transaction. If a statement throws, the exception is printed, the
     * transaction ends without being marked successful, and all creations roll back.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.beginTransaction();
            try {
                db.execSQL(CREATE_USER_TABLE);
                db.execSQL(CREATE_DEVICE_TABLE);
                db.execSQL(CREATE_CONVERSATIONS_TABLE);
                db.execSQL(CREATE_CONTACTS_TABLE);
                db.execSQL(CREATE_FRAMES_TABLE);
                // Runs the ALTER right after the frames table is created, so a fresh install gets
                // the same frames schema as an upgraded one.
                db.execSQL(MODIFY_FRAMES_TABLE);
                db.execSQL(CREATE_PARTICIPANTS_TABLE);

                db.execSQL(CREATE_AVATARS_TABLE);
                db.execSQL(CREATE_MESSAGES_TABLE);
                db.execSQL(CREATE_FRAME_AVATAR_TABLE);
                db.execSQL(CREATE_FRAME_ATTACHMENT_TABLE);
                db.execSQL(CREATE_FRAME_MESSAGE_TABLE);
                db.execSQL(CREATE_PROVIDERS_TABLE);

                db.execSQL(CREATE_FRAMES_IMAGE_TABLE);

                // Only reached when all statements succeed. Without it, endTransaction rolls back
                // every CREATE above.
                db.setTransactionSuccessful();
                Log.d(TAG, "Database Created");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
                Log.d(TAG, "Transaction end");
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error init DB: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Runs the schema steps for every version after oldVersion in one transaction. Any exception
     * is printed and leaves the transaction unmarked, so all steps roll back together.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.beginTransaction();
        try {
            // Cases fall through on purpose, so each old version runs every later step. For
            // example, oldVersion 3 runs the ALTER, creates frameimages and clears frame blobs,
            // while oldVersion 4 runs only the last two steps.
            switch (oldVersion) {
                case 1:
                case 2:
                    db.execSQL(CREATE_PROVIDERS_TABLE);
                case 3:
                    db.execSQL(MODIFY_FRAMES_TABLE);
                case 4:
                    db.execSQL(CREATE_FRAMES_IMAGE_TABLE);
                    // Clears image_data on every frame row after moving to the frameimages table.
                    // Old images are dropped, not copied.
                    ContentValues cv = new ContentValues();
                    cv.putNull(KEY_IMAGE_BLOB);
                    db.update(TABLE_FRAMES, cv, null, null);
            }
            db.setTransactionSuccessful();
            Log.d(TAG, "Database Updated");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Inserts the user row and then each attached provider through createProvider. A failed
     * provider insert is printed and does not stop the others.
     */
    public void createUser(ChatUser user) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_UID, user.UID.toString());
        contentValues.put(KEY_USERNAME, user.Username);
        contentValues.put(KEY_AVATAR, String.valueOf(user.DefaultAvatar));
        contentValues.put(KEY_EMAIL, user.Email);

        db.insert(TABLE_USER, null, contentValues);

        // user.providers must be non-null, because isEmpty is called on it directly.
        if (!user.providers.isEmpty()) {
            for (DataProvider provider : user.providers) {
                createProvider(provider);
            }
        }
    }

    /**
     * Inserts one provider row with an auto-assigned id. The new id is not written back into the
     * DataProvider, so callers must reread to learn it.
     */
    void createProvider(DataProvider provider) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            // Type is stored through String.valueOf. readProvider matches it the same way, as a
            // string argument.
            contentValues.put(KEY_TYPE, String.valueOf(provider.Type));
            contentValues.put(KEY_PROVIDER_ID, provider.ProviderId);
            contentValues.put(KEY_PROVIDER_TOKEN, provider.auth_token);
            db.insert(TABLE_PROVIDERS, null, contentValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the cached user if present. Otherwise it reads the first users row, attaches all
     * provider rows, and caches the result. With no user row it returns null and caches nothing,
     * so the next call queries again.
     */
    public ChatUser readUser() {
        ChatUser retVal = null;
        if (_user != null) { retVal = _user; }
        else {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query(TABLE_USER, USER_COLUMNS, null, null, null, null, null);
            if (cursor != null) {
                if (!cursor.moveToFirst()) {
                    cursor.close();
                } else {
                    cursor.moveToFirst();
                    _user = new ChatUser();
                    _user.UID = UUID.fromString(cursor.getString(cursor.getColumnIndex(KEY_UID)));
                    _user.Username = cursor.getString(cursor.getColumnIndex(KEY_USERNAME));
                    _user.Email = cursor.getString(cursor.getColumnIndex(KEY_EMAIL));
                    _user.DefaultAvatar = cursor.getLong(cursor.getColumnIndex(KEY_AVATAR));
                    // Loads every provider row, not only those of this user, since the providers
                    // table has no user column.
                    _user.providers = readProviders();

                    cursor.close();
                    retVal = _user;
                }
            }
        }
        return retVal;
    }

    /**
     * Returns all provider rows in table order. With no rows the list is empty, never null.
     */
    public ArrayList<DataProvider> readProviders() {
        ArrayList<DataProvider> providers = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_PROVIDERS,
                PROVIDER_COLUMNS, null, null, null, null, null);
        if (cursor.getCount() == 0) {
            cursor.close();
        } else {
            if (cursor.moveToFirst()) {
                do {
                    DataProvider dp = new DataProvider();
                    dp.Id = cursor.getInt(cursor.getColumnIndex(KEY_ID));
                    dp.Type = cursor.getInt(cursor.getColumnIndex(KEY_TYPE));
                    dp.ProviderId = cursor.getString(cursor.getColumnIndex(KEY_PROVIDER_ID));
                    dp.auth_token = cursor.getString(cursor.getColumnIndex(KEY_PROVIDER_TOKEN));
                    providers.add(dp);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return providers;
    }

    /**
     * Finds a stored provider by ProviderId and Type. The argument supplies only the search keys,
     * and the returned object is a new instance. Returns null when nothing matches, and only the
     * first match is read.
     */
    public DataProvider readProvider(DataProvider provider) {
        DataProvider dp = new DataProvider();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_PROVIDERS,
                PROVIDER_COLUMNS, KEY_PROVIDER_ID + "=? AND " + KEY_TYPE + "=?",
                new String[] {provider.ProviderId, String.valueOf(provider.Type)}, null, null, null);
        if (cursor.getCount() == 0) {
            dp = null;
            cursor.close();
        } else {
            if (cursor.moveToFirst()) {
                cursor.moveToFirst();
                dp.Id = cursor.getInt(cursor.getColumnIndex(KEY_ID));
                dp.Type = cursor.getInt(cursor.getColumnIndex(KEY_TYPE));
                dp.ProviderId = cursor.getString(cursor.getColumnIndex(KEY_PROVIDER_ID));
                dp.auth_token = cursor.getString(cursor.getColumnIndex(KEY_PROVIDER_TOKEN));
                cursor.close();
            } else {
                cursor.close();
                dp = null;
            }
        }
        return dp;
    }

    /**
     * Overwrites every row in the users table, since no WHERE clause is given. Providers are
     * synced only when at least one row changed: ids above zero are updated by id, and the rest
     * are inserted as new rows.
     */
    public int updateUser(ChatUser user) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_UID, user.UID.toString());
        contentValues.put(KEY_USERNAME, user.Username);
        contentValues.put(KEY_EMAIL, user.Email);
        contentValues.put(KEY_AVATAR, String.valueOf(user.DefaultAvatar));

        // Returns the number of rows changed. 0 means no user row existed, and then no providers
        // are written.
        int retVal = db.update(TABLE_USER, contentValues, null, null);
        if (retVal > 0) {
            if (!user.providers.isEmpty()) {
                for (DataProvider dp : user.providers) {
                    if (dp.Id > 0) {
                        updateProvider(dp);
                    } else {
                        createProvider(dp);
                    }
                }
            }
        }
        // Caches the argument even if the update changed nothing, so readUser then returns this
        // object rather than the table contents.
        _user = user;
        return retVal;
    }

    /**
     * Rewrites type, provider id and token on the row whose id matches provider.Id. Failures are
     * printed and swallowed.
     */
    private void updateProvider(DataProvider provider) {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(KEY_TYPE, String.valueOf(provider.Type));
            contentValues.put(KEY_PROVIDER_ID, provider.ProviderId);
            contentValues.put(KEY_PROVIDER_TOKEN, provider.auth_token);
            SQLiteDatabase db = this.getReadableDatabase();
            db.update(TABLE_PROVIDERS, contentValues, KEY_ID + "=?", new String[] {String.valueOf(provider.Id)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every provider row whose stored type equals the enum's numeric value. The count of
     * removed rows is only logged.
     */
    public void removeProvidersOfType(ProviderType provider) {
        SQLiteDatabase db = this.getReadableDatabase();
        int count = db.delete(TABLE_PROVIDERS, KEY_TYPE + "=?", new String[] {String.valueOf(provider.getValue())});
        Log.e(TAG, "Removed providers: " + count);
    }

    /**
     * Inserts the device row in its own transaction. A failure is printed, the insert rolls back,
     * and nothing is signalled to the caller.
     */
    public void createDevice(ChatDevice device) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_UID, device.UID.toString());
        contentValues.put(KEY_DUID, device.DUID);
        contentValues.put(KEY_DEVICE_MODEL, device.DeviceModel);
        contentValues.put(KEY_PLATFORM, device.Platform);
        contentValues.put(KEY_PLATFORM_TYPE, String.valueOf(device.PlatformType));
        contentValues.put(KEY_ENDPOINT, device.Endpoint);
        contentValues.put(KEY_OS, device.OSVersion);
        // Booleans and numbers are stored as their String.valueOf text. readDevice parses these
        // back, and verified as "true" or "false".
        contentValues.put(KEY_VERIFIED, String.valueOf(device.IsVerified));
        contentValues.put(KEY_VERSION, String.valueOf(device.AppVersion));
        db.beginTransaction();
        try {
            db.insert(TABLE_DEVICE, null, contentValues);
            db.setTransactionSuccessful();
            Log.d(TAG, "Device Created");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns the cached device, or reads the first chatdevice row by column position and caches
     * it. It returns null when the table is empty.
     */
    public ChatDevice readDevice() {
        ChatDevice retVal = null;
        if (_device != null) { retVal = _device; }
        else {
            SQLiteDatabase db = this.getReadableDatabase();
            String QUERY = "SELECT " + DEVICE_COLUMN_STRING +
                    " FROM " + TABLE_DEVICE;
            Cursor cursor = db.rawQuery(QUERY, null);
            if (cursor != null) {
                if (!cursor.moveToFirst()) {
                    cursor.close();
                } else {
                    _device = new ChatDevice();
                    // Indices follow DEVICE_COLUMNS: 0 uid, 1 version, 2 model, 3 endpoint, 4
                    // verified, 5 os, 6 platform, 7 platform type, 8 duid.
                    _device.UID = UUID.fromString(cursor.getString(0));
                    _device.AppVersion = cursor.getDouble(1);
                    _device.DeviceModel = cursor.getString(2);
                    _device.Endpoint = cursor.getString(3);
                    // parseBoolean is true only for the text "true" in any case, so a NULL or any
                    // other stored value reads as false.
                    _device.IsVerified = Boolean.parseBoolean(cursor.getString(4));
                    _device.OSVersion = cursor.getString(5);
                    _device.Platform = cursor.getString(6);
                    _device.PlatformType = cursor.getInt(7);
                    _device.DUID = cursor.getString(8);

                    cursor.close();
                    retVal = _device;
                }
            }
        }
        return retVal;
    }

    /**
     * Replaces the cache before writing, so readDevice returns this object even if no table row
     * exists and the update changes nothing.
     */
    public int updateDevice(ChatDevice device) {
        _device = device;
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_UID, device.UID.toString());
        contentValues.put(KEY_DUID, device.DUID);
        contentValues.put(KEY_DEVICE_MODEL, device.DeviceModel);
        contentValues.put(KEY_PLATFORM, device.Platform);
        contentValues.put(KEY_PLATFORM_TYPE, String.valueOf(device.PlatformType));
        contentValues.put(KEY_ENDPOINT, device.Endpoint);
        contentValues.put(KEY_OS, device.OSVersion);
        contentValues.put(KEY_VERIFIED, String.valueOf(device.IsVerified));
        contentValues.put(KEY_VERSION, String.valueOf(device.AppVersion));

        // Every device row is updated.
        int retVal = db.update(TABLE_DEVICE, contentValues, null, null);
        return retVal;
    }

    /**
     * Inserts the conversation in its own transaction. Numeric fields go in as strings, which
     * populateConversationFromCursor parses back.
     */
    public void createConversation(Conversation conversation) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_UID, conversation.UID.toString());
        contentValues.put(KEY_TOPIC, conversation.Topic);
        contentValues.put(KEY_LAST_FRAME, String.valueOf(conversation.LastFrame));
        contentValues.put(KEY_AVATAR, String.valueOf(conversation.Avatar));
        contentValues.put(KEY_LAST_UPDATED, String.valueOf(conversation.LastUpdated));
        db.beginTransaction();
        try {
            db.insert(TABLE_CONVERSATIONS, null, contentValues);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Looks up one conversation by its UUID and returns null when none is stored.
     */
    public Conversation readConversation(UUID conversationId) {
        Conversation retVal = null;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_CONVERSATIONS,
                CONVERSATION_COLUMNS, KEY_UID + "=?",
                new String[] {conversationId.toString()}, null, null, null);
        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close();
            } else {
                cursor.moveToFirst();
                retVal = populateConversationFromCursor(cursor);
                cursor.close();
            }
        }
        return retVal;
    }

    /**
     * Maps the current row to a Conversation. last_updated and last_frame are parsed with
     * Long.parseLong, so both must be non-null and numeric, or a NumberFormatException propagates
     * to the caller.
     */
    public static Conversation populateConversationFromCursor(Cursor cursor) {
        Conversation c = new Conversation(UUID.fromString(cursor.getString(cursor.getColumnIndex(KEY_UID))),
                cursor.getString(cursor.getColumnIndex(KEY_TOPIC)),
                Long.valueOf(Long.parseLong(cursor.getString(cursor.getColumnIndex(KEY_LAST_UPDATED)))),
                Long.valueOf(cursor.getLong(cursor.getColumnIndex(KEY_AVATAR))),
                Long.parseLong(cursor.getString(cursor.getColumnIndex(KEY_LAST_FRAME))));
        return c;
    }

    /**
     * Counts the conversation's frames whose viewed column holds the text "false". createFrame
     * writes that value, and setFramesViewed replaces it with "true".
     */
    public int getConversationUnreadCount(UUID conversationId) {
        int retVal = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_FRAMES,
                FRAMES_COLUMNS, KEY_CONVERSATION_ID + "=? AND " + KEY_VIEWED + "=?",
                new String[] {conversationId.toString(), String.valueOf(false)}, null, null, null);
        retVal = cursor.getCount();
        cursor.close();
        return retVal;
    }

    /**
     * Rewrites all conversation columns on the row with the same uid and returns the number of
     * rows changed, 0 if the conversation is not stored.
     */
    public int updateConversation(Conversation conversation) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_UID, conversation.UID.toString());
        contentValues.put(KEY_TOPIC, conversation.Topic);
        contentValues.put(KEY_LAST_FRAME, String.valueOf(conversation.LastFrame));
        contentValues.put(KEY_AVATAR, String.valueOf(conversation.Avatar));
        contentValues.put(KEY_LAST_UPDATED, String.valueOf(conversation.LastUpdated));

        return  db.update(TABLE_CONVERSATIONS, contentValues, KEY_UID + "=?", new String[] {conversation.UID.toString()});
    }

    /**
     * Removes a conversation and everything keyed to it in one transaction: frames with their
     * images and metadata, pending messages, participants, then the conversation row. An exception
     * is printed and rolls back every step.
     */
    public void deleteConversation(UUID conversationId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            // Frames go first and are removed one by one, because each needs its image and
            // metadata rows deleted too.
            deleteConversationFrames(conversationId, db);
            db.delete(TABLE_MESSAGES, KEY_CONVERSATION_ID + "=?", new String[] {conversationId.toString()});
            db.delete(TABLE_PARTICIPANTS, KEY_CONVERSATION_ID + "=?", new String[] {conversationId.toString()});
            db.delete(TABLE_CONVERSATIONS, KEY_UID + "=?", new String[] {conversationId.toString()});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Counts conversations by fetching all their rows and reading the cursor count.
     */
    public int getConversationCount() {
        int retVal = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        String FRAME_QUERY = "SELECT " + CONVERSATION_COLUMN_STRING + " from " + TABLE_CONVERSATIONS;
        Cursor cursor = db.rawQuery(FRAME_QUERY, null);
        if (cursor != null) {
            retVal = cursor.getCount();
            cursor.close();
        }
        return retVal;
    }

    /**
     * Returns one cursor of conversations whose topic contains the constraint, followed by
     * contacts whose username contains it. rowtype 0 sorts conversations first, newest
     * last_updated first, then contacts by username without case. A null constraint throws inside
     * the try, and the method returns null.
     */
    public Cursor getConversationsCursor(CharSequence constraint) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();

            String CONVERSATIONS_CURSOR_QUERY = "SELECT " + CONVERSATION_UNION_COLUMN_STRING +
                    " FROM " + TABLE_CONVERSATIONS +
                    " WHERE " + KEY_TOPIC + " LIKE ?" +
                    " UNION SELECT " + CONTACT_UNION_COLUMN_STRING +
                    " FROM " + TABLE_CONTACTS +
                    " WHERE " + KEY_USERNAME + " LIKE ?" +
                    " ORDER BY rowtype, " + KEY_LAST_UPDATED + " DESC, " + KEY_USERNAME + " COLLATE NOCASE";
            // Both LIKE arguments wrap the constraint in %, so any % or _ the user types also acts
            // as a wildcard.
            cursor = db.rawQuery(CONVERSATIONS_CURSOR_QUERY, new String[] {"%" + constraint.toString() + "%", "%" + constraint.toString() + "%"});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Collects the uid of every stored conversation. With no conversations the set is empty, not
     * null.
     */
    public HashSet<UUID> getAllConversationIds() {
        HashSet<UUID> conversations = new HashSet<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_CONVERSATIONS,
                (new String[] {KEY_UID}), null, null, null, null, null);

        if (cursor != null) {
            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                if (cursor.moveToFirst()) {
                    do {
                        conversations.add(UUID.fromString(cursor.getString(0)));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }
        return conversations;
    }

    /**
     * Inserts a contact keyed by FriendKey. The log line prints contact.Id, which is not stored.
     */
    public void createContact(ChatContact contact) {
        Log.d(TAG, "Create Contact: " + contact.Id);
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_UID, contact.FriendKey.toString());
        contentValues.put(KEY_USERNAME, contact.Username);
        contentValues.put(KEY_AVATAR, String.valueOf(contact.Avatar));
        db.insert(TABLE_CONTACTS, null, contentValues);
    }

    /**
     * Reads the contact whose uid equals the given id and returns null if there is none.
     */
    public ChatContact readContact(UUID conversationId) {
        ChatContact retVal = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_CONTACTS,
                CONTACTS_COLUMNS, KEY_UID + "=?",
                new String[] {conversationId.toString()}, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                cursor.moveToFirst();
                retVal = populateContactFromCursor(cursor);
                cursor.close();
            }
        }
        return retVal;
    }

    /**
     * Builds a contact from the current row. A null cursor gives an empty ChatContact from the
     * no-argument constructor rather than null.
     */
    public static ChatContact populateContactFromCursor(Cursor cursor) {
        ChatContact contact;
        if (cursor != null) {
            contact = new ChatContact(UUID.fromString(cursor.getString(cursor.getColumnIndex(KEY_UID))),
                    cursor.getString(cursor.getColumnIndex(KEY_USERNAME)),
                    Long.valueOf(cursor.getLong(cursor.getColumnIndex(KEY_AVATAR))));
        } else {
            contact = new ChatContact();
        }
        return contact;
    }

    /**
     * Rewrites username and avatar on the contact row matching FriendKey and returns the number of
     * rows changed.
     */
    public int updateContact(ChatContact contact) {
        Log.d(TAG, "Update Contact: " + contact.Id);
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_UID, contact.FriendKey.toString());
        contentValues.put(KEY_USERNAME, contact.Username);
        contentValues.put(KEY_AVATAR, String.valueOf(contact.Avatar));
        return  db.update(TABLE_CONTACTS, contentValues, KEY_UID + "=?", new String[] {contact.FriendKey.toString()});
    }

    /**
     * Counts contacts whose username contains filter, or all contacts when filter is null or
     * empty. It matches getFilteredContactOffset, so offsets 0 to count-1 are valid there.
     */
    public int getContactCount(String filter) {
        int retVal = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor;
        if (filter != null && !filter.isEmpty()) {
            cursor = db.query(TABLE_CONTACTS,
                    new String[] {KEY_UID},
                    KEY_USERNAME + " LIKE ?",
                    new String[] {"%" + filter + "%"},
                    null, null, KEY_USERNAME);
        } else {
            cursor = db.query(TABLE_CONTACTS,
                    new String[] {KEY_UID}, null,
                    null, null, null, KEY_USERNAME);
        }
        if (cursor != null) {
            retVal = cursor.getCount();
            cursor.close();
        }
        return retVal;
    }

    /**
     * Pages through contacts one at a time in username order, optionally filtered. For example,
     * with usernames "bob", "Alice" and "carl", the default binary collation orders them "Alice",
     * "bob", "carl", so offset 1 returns bob. An offset past the end returns null.
     */
    public ChatContact getFilteredContactOffset(int offset, String filter) {
        ChatContact retVal = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor;
        if (filter != null && !filter.isEmpty()) {
            String RAW_QUERY = "SELECT " + CONTACTS_COLUMN_STRING +
                    " FROM " + TABLE_CONTACTS +
                    " WHERE " + KEY_USERNAME + " LIKE ?" +
                    " ORDER BY " + KEY_USERNAME +
                    " LIMIT 1 OFFSET ?";
            cursor = db.rawQuery(RAW_QUERY, new String[] {"%" + filter + "%", String.valueOf(offset)});
        } else {
            String RAW_QUERY = "SELECT " + CONTACTS_COLUMN_STRING +
                    " FROM " + TABLE_CONTACTS +
                    " ORDER BY " + KEY_USERNAME +
                    " LIMIT 1 OFFSET ?";
            cursor = db.rawQuery(RAW_QUERY, new String[] {String.valueOf(offset)});
        }
        if (cursor != null) {
            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                if (cursor.moveToFirst()) {
                    retVal = populateContactFromCursor(cursor);
                }
                cursor.close();
            }
        }
        return retVal;
    }

    /**
     * Returns a cursor of contacts whose username contains the constraint, sorted without case.
     * When excludeConversation is given, contacts already in that conversation's participants are
     * left out, for example so they are not offered again.
     */
    public Cursor getContactCursor(CharSequence constraint, UUID excludeConversation) {
        SQLiteDatabase db = this.getReadableDatabase();
        String QUERY = "SELECT rowid as _id, "  + CONTACTS_COLUMN_STRING + " FROM " +
                TABLE_CONTACTS + " WHERE " + KEY_USERNAME + " LIKE ?";
        String[] args = {"%" + constraint.toString() + "%"};
        // A subquery removes any contact whose uid appears as a participant of the conversation.
        // The second argument binds that conversation id.
        if (excludeConversation != null) {
            QUERY += " AND " + KEY_UID +
                    " NOT IN (SELECT "+ KEY_UID +
                    " FROM " + TABLE_PARTICIPANTS +
                    " WHERE " + KEY_CONVERSATION_ID + "=?)";
            args = new String[] {args[0], excludeConversation.toString()};
        }
        QUERY += " ORDER BY " + KEY_USERNAME + " COLLATE NOCASE";
        return db.rawQuery(QUERY, args);
    }

    /**
     * Stores a newly received frame as unviewed, in one transaction with its image and metadata.
     * Any failure is printed and rolls back all three writes.
     */
    public void createFrame(FrameResponse frame) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(KEY_ID, String.valueOf(frame.FrameId));
            contentValues.put(KEY_VIEWED, String.valueOf(false));
            // Decodes the Base64 image only when one is present and writes it to frameimages, not
            // to the frames row. A frame without image data gets no frameimages row.
            if (frame.Base64ImageData != null && !frame.Base64ImageData.isEmpty()) {
                frame.popImageDataFromBase64();
                saveFrameImage(frame.FrameId, frame.ImageData, db);
            }
            contentValues.put(KEY_CONVERSATION_ID, frame.ConversationId.toString());
            contentValues.put(KEY_VERSION, String.valueOf(frame.Version));
            // A duplicate frame id makes insert fail on the primary key, and SQLiteDatabase.insert
            // returns -1 rather than throwing. The metadata below is still written.
            db.insert(TABLE_FRAMES, null, contentValues);
            if (frame.Metadata != null) {writeFrameMetadata(frame.Metadata, frame.FrameId, db);}
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Update-then-insert for one frame image within the caller's transaction. It returns the
     * updated row count (1) when a row existed, otherwise the new rowid from insert, or -1 if that
     * insert fails.
     */
    private long saveFrameImage(long frameId, byte[] blob, SQLiteDatabase db) {
        long rows;
        ContentValues cv = new ContentValues();
        cv.put(KEY_ID, frameId);
        cv.put(KEY_IMAGE_BLOB, blob);
        rows = db.update(TABLE_FRAME_IMAGES,
                cv, KEY_ID + "=?", new String[] {String.valueOf(frameId)});
        // Zero updated rows means no image is stored yet for this frame, so a new row is inserted.
        if (rows == 0) {
            rows = db.insert(TABLE_FRAME_IMAGES, null, cv);
        }
        return rows;
    }

    /**
     * Reads one frame by id, adding its avatars, messages and attachments when withMetadata is
     * true. Returns null when the id is unknown or the row fails to parse.
     */
    public FrameResponse readFrame(Long frameId, boolean withMetadata) {
        FrameResponse retVal = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_FRAMES,
                FRAMES_COLUMNS, KEY_ID + "=?",
                new String[] {String.valueOf(frameId)}, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                cursor.moveToFirst();
                retVal = populateFrameFromCursor(cursor);
                if (withMetadata) {retVal.Metadata = readFrameMetadata(frameId);}
                cursor.close();
            }
        }
        return retVal;
    }

    /**
     * Returns the frame with the highest id in the conversation, without metadata, or null if it
     * has none. Ids are integers, so "highest" is numeric.
     */
    public FrameResponse readLastFrame(UUID conversationId) {
        FrameResponse retVal = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_FRAMES,
                FRAMES_COLUMNS, KEY_CONVERSATION_ID + "=?",
                new String[] {conversationId.toString()}, null, null, KEY_ID + " DESC", "1");
        if (cursor != null) {
            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                cursor.moveToFirst();
                retVal = populateFrameFromCursor(cursor);
                cursor.close();
            }
        }
        return retVal;
    }

    /**
     * Pages through a conversation's frames in ascending id order, always including metadata.
     * Offset 0 is the oldest frame, and an offset past the end returns null.
     */
    public FrameResponse readFrameAtOffset(UUID cId, int offset) {
        FrameResponse retVal = null;
        Log.i(TAG, "readFrameAtOffset: " + cId + " - " + offset);
        SQLiteDatabase db = this.getReadableDatabase();
        String FRAME_QUERY = "SELECT " + FRAMES_COLUMN_STRING +
                " from " + TABLE_FRAMES +
                " WHERE " + KEY_CONVERSATION_ID + "=?" +
                " ORDER BY " + KEY_ID + " LIMIT 1 OFFSET ?";
        Cursor cursor = db.rawQuery(FRAME_QUERY, new String[] {cId.toString(), String.valueOf(offset)});
        if (cursor != null) {
            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                cursor.moveToFirst();
                retVal = populateFrameFromCursor(cursor);
                retVal.Metadata = readFrameMetadata(retVal.FrameId);

                cursor.close();

            }
        }
        return retVal;
    }

    /**
     * Builds a FrameResponse from the current row with no image data. Any parse failure, such as a
     * NULL version, is printed and gives null, so callers that then dereference the result must
     * handle null.
     */
    public static FrameResponse populateFrameFromCursor(Cursor cursor) {
        FrameResponse response;
        try {
            response = new FrameResponse(Long.parseLong(cursor.getString(cursor.getColumnIndex(KEY_ID))),
                    UUID.fromString(cursor.getString(cursor.getColumnIndex(KEY_CONVERSATION_ID))),
                    null,
                    Integer.parseInt(cursor.getString(cursor.getColumnIndex(KEY_VERSION))),
                    Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex((KEY_VIEWED)))));
            // getColumnIndex returns -1 when the projection lacks isselected, as in the union
            // cursor. The flag is then left at the object's default.
            int isSelectedIndex = cursor.getColumnIndex(KEY_FRAME_IS_SELECTED);
            if (isSelectedIndex >= 0) {
                response.IsSelected = Boolean.parseBoolean(cursor.getString(isSelectedIndex));
            }
        } catch (Exception e) {
            e.printStackTrace();
            response = null;
        }
        return response;
    }

    /**
     * Returns the stored image bytes for a frame, or null when no frameimages row exists or its
     * blob is NULL.
     */
    public byte[] getFrameImage(long frameId) {
        SQLiteDatabase db = this.getReadableDatabase();
        byte[] imgBytes;
        Cursor cursor = db.query(TABLE_FRAME_IMAGES,
                FRAME_IMAGES_COLUMNS, KEY_ID + "=?",
                new String[] {String.valueOf(frameId)},
                null, null, null);
        if (cursor.moveToFirst()) {
            imgBytes = cursor.getBlob(cursor.getColumnIndex(KEY_IMAGE_BLOB));
        } else {
            imgBytes = null;
        }
        cursor.close();
        return imgBytes;
    }

    /**
     * Sets the selection flag on the newest frames of a conversation, at most limit of them. For
     * example, with 25 frames and limit 10, the 10 highest ids are changed. A negative limit means
     * no limit in SQLite, so all frames are changed. Returns the number of rows changed.
     */
    public int frameSelectAll(UUID conversationId, boolean selected, int limit) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_FRAME_IS_SELECTED, String.valueOf(selected));
        SQLiteDatabase db = this.getWritableDatabase();
        return  db.update(
                TABLE_FRAMES,
                contentValues,
                KEY_ID + " IN (SELECT " + KEY_ID + " FROM " +
                TABLE_FRAMES + " WHERE " + KEY_CONVERSATION_ID +
                "=? ORDER BY " + KEY_ID + " DESC LIMIT " + limit + ")",
                new String[]{conversationId.toString()});
    }

    /**
     * Counts frames whose isselected holds the text "true", the form written by frameSelectAll and
     * updateFrame. Rows still at the column default 0 are not counted.
     */
    public int getSelectedFramesCount(UUID conversationId) {
        int retVal = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        String FRAME_QUERY = "SELECT " + FRAMES_COLUMN_STRING +
                " from " + TABLE_FRAMES +
                " WHERE " + KEY_CONVERSATION_ID + "=? AND " +
                KEY_FRAME_IS_SELECTED + "=?";
        Cursor cursor = db.rawQuery(FRAME_QUERY, new String[] {conversationId.toString(), String.valueOf(true)});
        if (cursor != null) {
            retVal = cursor.getCount();
            cursor.close();
        }
        return retVal;
    }

    /**
     * Returns the ids of the conversation's selected frames, or null, not an empty list, when none
     * are selected.
     */
    public ArrayList<Long> getSelectedFrameIds(UUID conversationId) {
        ArrayList<Long> retVal = null;
        SQLiteDatabase db = this.getReadableDatabase();
        String FRAME_QUERY = "SELECT " + FRAMES_COLUMN_STRING +
                " from " + TABLE_FRAMES +
                " WHERE " + KEY_CONVERSATION_ID + "=? AND " +
                KEY_FRAME_IS_SELECTED + "=?";
        Cursor cursor = db.rawQuery(FRAME_QUERY,
                new String[] {conversationId.toString(), String.valueOf(true)});
        if (cursor == null) {
            retVal = null;
        } else if (cursor.getCount() == 0) {
            cursor.close();
            retVal = null;
        } else {
            retVal = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    retVal.add(cursor.getLong(cursor.getColumnIndex(KEY_ID)));
                }while (cursor.moveToNext());
            }
            cursor.close();
        }
        return retVal;
    }

    /**
     * Marks every unviewed frame of the conversation as viewed and returns how many changed. An
     * exception is printed and the method returns 0.
     */
    public int setFramesViewed(UUID conversationId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_VIEWED, String.valueOf(true));
        int retVal = 0;
        db.beginTransaction();
        try {
            retVal = db.update(TABLE_FRAMES, contentValues, KEY_CONVERSATION_ID + "=? AND " + KEY_VIEWED + "=?",
                    new String[]{conversationId.toString(), String.valueOf(false)});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return retVal;
    }

    /**
     * Rewrites a stored frame's conversation, version and selection flag and, when present, its
     * image and metadata, all in one transaction. viewed is left unchanged. Returns the number of
     * frame rows changed, or 0 on failure.
     */
    public int updateFrame(FrameResponse frame) {
        SQLiteDatabase db = this.getWritableDatabase();
        int retVal = 0;
        db.beginTransaction();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(KEY_ID, String.valueOf(frame.FrameId));
            if (frame.Base64ImageData != null && !frame.Base64ImageData.isEmpty()) {
                frame.popImageDataFromBase64();
                saveFrameImage(frame.FrameId, frame.ImageData, db);
            }
            contentValues.put(KEY_CONVERSATION_ID, frame.ConversationId.toString());
            contentValues.put(KEY_VERSION, String.valueOf(frame.Version));
            contentValues.put(KEY_FRAME_IS_SELECTED, String.valueOf(frame.IsSelected));
            retVal = db.update(TABLE_FRAMES,
                    contentValues, KEY_ID + "=?",
                    new String[]{String.valueOf(frame.FrameId)});
            // Metadata is written only when the frame row exists, so updating an unknown id adds
            // no orphaned child rows. The image above, however, is saved first either way.
            if (retVal > 0 && frame.Metadata != null) {writeFrameMetadata(frame.Metadata, frame.FrameId, db);}
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return retVal;
    }

    /**
     * Deletes each frame of the conversation through deleteFrame on the caller's database, so the
     * work joins the caller's transaction.
     */
    void deleteConversationFrames(UUID conversationId, SQLiteDatabase db) {
        ArrayList<FrameResponse> frames = getFramesForConversation(conversationId);
        // A conversation without frames yields null
        if (frames == null) {
            return;
        }
        for (FrameResponse frameResponse : frames) {
            deleteFrame(frameResponse.FrameId, db);
        }
    }

    /**
     * Removes a frame row, its image row, and its avatar, message and attachment rows. Failures
     * are printed and do not stop the caller's loop.
     */
    void deleteFrame(Long frameId, SQLiteDatabase db) {
        try {
            db.delete(TABLE_FRAMES, KEY_ID + "=?", new String[]{String.valueOf(frameId)});
            db.delete(TABLE_FRAME_IMAGES, KEY_ID + "=?", new String[]{String.valueOf(frameId)});
            removeFrameMetadata(frameId, db);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts a conversation's frames by fetching their rows and reading the cursor count.
     */
    public int getFrameCountForConversation(UUID conversationId) {
        int retVal = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        String FRAME_QUERY = "SELECT " + FRAMES_COLUMN_STRING +
                " from " + TABLE_FRAMES +
                " WHERE " + KEY_CONVERSATION_ID + "=?";
        Cursor cursor = db.rawQuery(FRAME_QUERY, new String[] {conversationId.toString()});
        if (cursor != null) {
            retVal = cursor.getCount();
            cursor.close();
        }
        return retVal;
    }

    /**
     * Reads every frame of a conversation in table order, without metadata. Returns null, not an
     * empty list, when there are none. Entries can be null where a row fails to parse.
     */
    ArrayList<FrameResponse> getFramesForConversation(UUID conversationId) {
        ArrayList<FrameResponse> frames = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String FRAME_QUERY = "SELECT " + FRAMES_COLUMN_STRING +
                " from " + TABLE_FRAMES +
                " WHERE " + KEY_CONVERSATION_ID + "=?";
        Cursor cursor = db.rawQuery(FRAME_QUERY, new String[] {conversationId.toString()});
        if (cursor == null) {
            frames = null;
        } else if (cursor.getCount() == 0){
            cursor.close();
            frames = null;
        } else {
            if (cursor.moveToFirst()) {
                do {
                    FrameResponse frame = populateFrameFromCursor(cursor);
                    frames.add(frame);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return frames;
    }

    /**
     * Returns one cursor holding the conversation's frames (rowtype 0) followed by its pending
     * messages (rowtype 1), each group sorted by id. Message rows carry NULL ids, so their order
     * within the group is not defined by id. Returns null if the query throws.
     */
    public Cursor getFramesCursorForConversation(UUID conversationId) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String FRAMES_UNION_QUERY = "SELECT " +FRAMES_UNION_COLUMN_STRING +
                    " from " + TABLE_FRAMES +
                    " WHERE " + KEY_CONVERSATION_ID + "=?" +
                    " UNION SELECT " + MESSAGES_UNION_COLUMN_STRING +
                    " from " + TABLE_MESSAGES +
                    " WHERE " + KEY_CONVERSATION_ID + "=?" +
                    " ORDER BY rowtype, " + KEY_ID + " ASC";
            cursor = db.rawQuery(FRAMES_UNION_QUERY, new String[] {conversationId.toString(), conversationId.toString()});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Returns a cursor of the conversation's frames in ascending id order with rowid as _id. It
     * includes isselected, so populateFrameFromCursor reads the selection state from it.
     */
    public Cursor getShareFramesForConversation(UUID conversationId) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery("SELECT rowid as _id," + FRAMES_COLUMN_STRING +
                    " FROM " + TABLE_FRAMES +
                    " WHERE " + KEY_CONVERSATION_ID + "=?" +
                    " ORDER BY " + KEY_ID,
                    new String[]{conversationId.toString()});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Inserts a participant for the conversation. Because of the table's ON CONFLICT REPLACE, an
     * existing row for the same user and conversation is replaced.
     */
    public void createParticipant(ChatParticipant participant, Conversation conversation) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_UID, String.valueOf(participant.userKey.toString()));
        contentValues.put(KEY_CONVERSATION_ID, conversation.UID.toString());
        contentValues.put(KEY_USERNAME, participant.username);
        contentValues.put(KEY_AVATAR, String.valueOf(participant.avatar));
        db.insert(TABLE_PARTICIPANTS, null, contentValues);
    }

    /**
     * Reads the participant with this user id in this conversation, or null if there is none.
     */
    public ChatParticipant readParticipant(UUID uid, UUID conversationId) {
        ChatParticipant retVal = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_PARTICIPANTS,
                PARTICIPANTS_COLUMNS, KEY_UID + "=? AND " + KEY_CONVERSATION_ID + "=?",
                new String[] {uid.toString(), conversationId.toString()}, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                cursor.moveToFirst();
                retVal = populateParticipantFromCursor(cursor);
                cursor.close();
            }
        }
        return retVal;
    }

    /**
     * Builds a participant from the current row. The avatar column is parsed from its string form,
     * so a NULL avatar throws NumberFormatException.
     */
    public static ChatParticipant populateParticipantFromCursor(Cursor cursor) {
        return new ChatParticipant(UUID.fromString(cursor.getString(cursor.getColumnIndex(KEY_UID))),
                cursor.getString(cursor.getColumnIndex(KEY_USERNAME)),
                Long.parseLong(cursor.getString(cursor.getColumnIndex(KEY_AVATAR))));
    }

    /**
     * Changes username and avatar of one participant row matched by user key and conversation id,
     * and returns how many rows changed.
     */
    public int updateParticipant(ChatParticipant participant, UUID conversationId) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_USERNAME, participant.username);
        contentValues.put(KEY_AVATAR, String.valueOf(participant.avatar));
        contentValues.put(KEY_CONVERSATION_ID, conversationId.toString());

        return  db.update(TABLE_PARTICIPANTS,
                contentValues, KEY_UID + "=? AND " + KEY_CONVERSATION_ID + "=?",
                new String[] {String.valueOf(participant.userKey), conversationId.toString()});
    }

    /**
     * Deletes all participants of the conversation in a transaction that is rolled back on
     * exception.
     */
    public void deleteParticipants(UUID conversationId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE_PARTICIPANTS, KEY_CONVERSATION_ID + "=?", new String[] {conversationId.toString()});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns all participants of a conversation in table order. The list is empty, never null,
     * when there are none.
     */
    public ArrayList<ChatParticipant> getParticipantsForConversation(UUID conversationId) {
        ArrayList<ChatParticipant> retVal = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String PARTICIPANTS_QUERY = "SELECT " + PARTICIPANTS_COLUMN_STRING +
                " from " + TABLE_PARTICIPANTS +
                " WHERE " + KEY_CONVERSATION_ID + "=?";
        Cursor cursor = db.rawQuery(PARTICIPANTS_QUERY, new String[] {conversationId.toString()});
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    ChatParticipant participant = populateParticipantFromCursor(cursor);
                    retVal.add(participant);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return retVal;
    }

    /**
     * Returns a live cursor of the conversation's participants with rowid as _id. The caller must
     * close it.
     */
    public Cursor getParticipantsCursor(UUID conversationId) {
        SQLiteDatabase db = this.getReadableDatabase();
        String PARTICIPANTS_QUERY = "SELECT rowid as _id," + PARTICIPANTS_COLUMN_STRING +
                " from " + TABLE_PARTICIPANTS +
                " WHERE " + KEY_CONVERSATION_ID + "=?";
        Cursor cursor = db.rawQuery(PARTICIPANTS_QUERY, new String[] {conversationId.toString()});
        return cursor;
    }

    /**
     * Inserts an avatar with its id given by the caller. The image blob is included only when
     * present, so a null ImageData leaves the column NULL.
     */
    public void createAvatar(ChatAvatar avatar) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_ID, String.valueOf(avatar.Id));
        if (avatar.ImageData != null) {
            contentValues.put(KEY_IMAGE_BLOB, avatar.ImageData);
        }
        contentValues.put(KEY_VERSION, String.valueOf(avatar.Version));
        contentValues.put(KEY_URI, avatar.IconUri);
        contentValues.put(KEY_NAME, avatar.Name);
        db.insert(TABLE_AVATARS, null, contentValues);
    }

    /**
     * Reads one avatar by id, including its image bytes, or returns null when the id is unknown.
     */
    public ChatAvatar readAvatar(Long id) {
        ChatAvatar retVal = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_AVATARS,
                AVATARS_COLUMNS, KEY_ID + "=?",
                new String[] {String.valueOf(id)}, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                cursor.moveToFirst();
                retVal = populateAvatarFromCursor(cursor);
                cursor.close();
            }
        }
        return retVal;
    }

    /**
     * Builds an avatar from the current row. id and version are parsed from strings, so a NULL in
     * either throws NumberFormatException.
     */
    public static ChatAvatar populateAvatarFromCursor(Cursor cursor) {
        Long id = Long.parseLong(cursor.getString(cursor.getColumnIndex(KEY_ID)));
        String name = cursor.getString(cursor.getColumnIndex(KEY_NAME));
        String uri = cursor.getString(cursor.getColumnIndex(KEY_URI));
        byte[] imgData = cursor.getBlob(cursor.getColumnIndex(KEY_IMAGE_BLOB));
        int version = Integer.parseInt(cursor.getString(cursor.getColumnIndex(KEY_VERSION)));

        return new ChatAvatar(id, name, uri, imgData, version);
    }

    /**
     * Rewrites the avatar row with the same id. When ImageData is null the blob key is left out,
     * so the stored image is kept, not cleared.
     */
    public int updateAvatar(ChatAvatar avatar) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_ID, String.valueOf(avatar.Id));
        if (avatar.ImageData != null) {
            contentValues.put(KEY_IMAGE_BLOB, avatar.ImageData);
        }
        contentValues.put(KEY_VERSION, String.valueOf(avatar.Version));
        contentValues.put(KEY_URI, avatar.IconUri);
        contentValues.put(KEY_NAME, avatar.Name);
        return  db.update(TABLE_AVATARS, contentValues, KEY_ID + "=?", new String[] {String.valueOf(avatar.Id)});
    }

    /**
     * Deletes one avatar by id. Unknown ids delete nothing, and no error is raised.
     */
    public void deleteAvatar(Long id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_AVATARS, KEY_ID + "=?", new String[] {String.valueOf(id)});
    }

    /**
     * Counts avatars by selecting every id and reading the cursor count.
     */
    public int getAvatarCount() {
        int retVal = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        String QUERY = "SELECT " + KEY_ID + " from " + TABLE_AVATARS;
        Cursor cursor = db.rawQuery(QUERY, null);
        if (cursor != null) {
            retVal = cursor.getCount();
            cursor.close();
        }
        return retVal;
    }

    /**
     * Returns the avatar at the offset in name order, or null past the end. Pairs with
     * getAvatarCount for positional access such as list adapters.
     */
    public ChatAvatar getAvatarAtOffset(int offset) {
        ChatAvatar avatar = null;
        SQLiteDatabase db = this.getReadableDatabase();
        String AVATAR_QUERY = "SELECT " + AVATAR_COLUMN_STRING +
                                " from " + TABLE_AVATARS +
                                " ORDER BY " + KEY_NAME +
                                " LIMIT 1 OFFSET ?";
        Cursor cursor = db.rawQuery(AVATAR_QUERY, new String[] {String.valueOf(offset)});
        if (cursor != null) {
            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                if (cursor.moveToFirst()) {
                    avatar = populateAvatarFromCursor(cursor);
                    cursor.close();
                }
            }
        }
        return avatar;
    }

    /**
     * Returns an unsorted live cursor of all avatars with rowid as _id. The caller must close it.
     */
    public Cursor getAvatarsCursor() {
        SQLiteDatabase db = this.getReadableDatabase();
        String QUERY = "SELECT rowid as _id," + AVATAR_COLUMN_STRING + " from " + TABLE_AVATARS;
        Cursor cursor = db.rawQuery(QUERY, null);
        return cursor;
    }

    /**
     * Loads every avatar, including image bytes, into a list. The list is empty rather than null
     * when there are none.
     */
    public ArrayList<ChatAvatar> getAllAvatars() {
        ArrayList<ChatAvatar> avatars = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String AVATARS_QUERY = "SELECT " + AVATAR_COLUMN_STRING +
                " from " + TABLE_AVATARS;
        Cursor cursor = db.rawQuery(AVATARS_QUERY, null);
        if (cursor != null) {
            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                if (cursor.moveToFirst()) {
                    do {
                        ChatAvatar avatar = populateAvatarFromCursor(cursor);
                        avatars.add(avatar);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }
        return avatars;
    }

    /**
     * Inserts a pending message keyed by its UUID. When Content is null the blob, uri, media type
     * and uploaded columns stay NULL.
     */
    public void createMessage(ChatMessage message) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_UID, message.UID.toString());
        contentValues.put(KEY_TEXT, message.Text);
        contentValues.put(KEY_EMOTE, message.Emote);
        contentValues.put(KEY_MESSAGE_ID, message.Id);
        contentValues.put(KEY_CONVERSATION_ID, message.ConversationUID.toString());
        if (message.Content != null) {
            contentValues.put(KEY_IMAGE_BLOB, message.Content.ThumbData);
            contentValues.put(KEY_URI, message.Content.LocalUri);
            contentValues.put(KEY_TYPE, message.Content.MediaType);
            contentValues.put(KEY_CONTENT_UPLOADED, message.Content.Uploaded);
        }
        db.insert(TABLE_MESSAGES, null, contentValues);
    }

    /**
     * Rewrites a message matched by UUID. When Content is null the media columns are left out and
     * keep their stored values.
     */
    public int updateMessage(ChatMessage message) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();

        contentValues.put(KEY_TEXT, message.Text);
        contentValues.put(KEY_EMOTE, message.Emote);
        contentValues.put(KEY_MESSAGE_ID, message.Id);
        contentValues.put(KEY_CONVERSATION_ID, message.ConversationUID.toString());
        if (message.Content != null) {
            contentValues.put(KEY_IMAGE_BLOB, message.Content.ThumbData);
            contentValues.put(KEY_URI, message.Content.LocalUri);
            contentValues.put(KEY_TYPE, message.Content.MediaType);
            contentValues.put(KEY_CONTENT_UPLOADED, message.Content.Uploaded);
        }
        return  db.update(TABLE_MESSAGES, contentValues, KEY_UID + "=?", new String[] {message.UID.toString()});
    }

    /**
     * Returns the conversation's pending messages in table order, or null, not an empty list, when
     * there are none.
     */
    public ArrayList<ChatMessage> readMessagesForConversation(UUID conversationId) {
        ArrayList<ChatMessage> list = null;
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<ChatMessage> msgs = new ArrayList<>();
        Cursor cursor = db.query(TABLE_MESSAGES,
                MESSAGE_COLUMNS, KEY_CONVERSATION_ID + "=?",
                new String[] {conversationId.toString()}, null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                if (cursor.moveToFirst()) {
                    do {
                        ChatMessage att = populateMessageFromCursor(cursor);
                        msgs.add(att);
                    } while (cursor.moveToNext());
                }
                cursor.close();
                list = msgs;
            }
        }
        return list;
    }

    /**
     * Finds the frame message with the largest message_id in the frame and returns its id, text
     * and type. With no frame messages, MAX yields one NULL row that reads as 0, so the method
     * returns an empty ChatMessage rather than null.
     */
    public ChatMessage getLastMessage(long frameId) {
        SQLiteDatabase db = this.getReadableDatabase();
        ChatMessage frameMessage = new ChatMessage();
        Cursor cursor;
        Cursor maxCursor = db.rawQuery("SELECT MAX(" + KEY_MESSAGE_ID + ") FROM " +
                TABLE_FRAME_MESSAGES + " WHERE " + KEY_FRAME_ID + "=?",
                new String[] {String.valueOf(frameId)});
        if (maxCursor == null) {
            frameMessage = null;
        } else {
            long messageId = 0;
            // The aggregate always produces one row. messageId stays 0 only when that row's value
            // is NULL or 0.
            if (maxCursor.moveToFirst()) {
                messageId = maxCursor.getLong(0);
            }
            maxCursor.close();
            // Looks the message up again by its id to read text and type. A missing row at this
            // point gives null.
            if (messageId > 0) {
                cursor = db.query(TABLE_FRAME_MESSAGES,
                        FRAME_MESSAGE_COLUMNS, KEY_MESSAGE_ID + "=?",
                        new String[]{String.valueOf(messageId)},
                        null, null, null, null);

                if (cursor == null) {
                    frameMessage = null;
                } else if (!cursor.moveToFirst()) {
                    cursor.close();
                    frameMessage = null;
                } else {
                    if (cursor.moveToFirst()) {
                        frameMessage.Id = cursor.getLong(cursor.getColumnIndex(KEY_MESSAGE_ID));
                        frameMessage.Text = cursor.getString(cursor.getColumnIndex(KEY_TEXT));
                        frameMessage.Type = cursor.getInt(cursor.getColumnIndex(KEY_TYPE));
                    }
                    cursor.close();
                }
            }
        }
        return frameMessage;
    }

    /**
     * Builds a ChatMessage from the current row. Any exception, for example from a malformed uid
     * or conversation id, is printed and gives null.
     */
    public static ChatMessage populateMessageFromCursor(Cursor cursor) {
        ChatMessage message;
        try {
            UUID uid = UUID.fromString(cursor.getString(cursor.getColumnIndex(KEY_UID)));
            String text = cursor.getString(cursor.getColumnIndex(KEY_TEXT));
            int emote = cursor.getInt(cursor.getColumnIndex(KEY_EMOTE));
            Long messageId = 0L;
            // getString returns null for a NULL column, so a missing message_id becomes 0 instead
            // of whatever getLong would report.
            if (cursor.getString(cursor.getColumnIndex(KEY_MESSAGE_ID)) != null) {
                messageId = cursor.getLong(cursor.getColumnIndex(KEY_MESSAGE_ID));
            }

            UUID conversationId = UUID.fromString(cursor.getString(cursor.getColumnIndex(KEY_CONVERSATION_ID)));
            byte[] thumbData = cursor.getBlob(cursor.getColumnIndex(KEY_IMAGE_BLOB));
            String uri = cursor.getString(cursor.getColumnIndex(KEY_URI));
            int mediaType = cursor.getInt(cursor.getColumnIndex(KEY_TYPE));
            // The flag is stored as an integer, 1 for true.
            boolean uploaded = cursor.getInt(cursor.getColumnIndex(KEY_CONTENT_UPLOADED)) == 1;
            message = new ChatMessage(uid, messageId, text, emote, conversationId, thumbData, uri, mediaType, uploaded);

        } catch (Exception e) {
            e.printStackTrace();
            message = null;
        }
        return message;
    }

    /**
     * Reads the first pending message with this server message id, or null if none is stored.
     */
    public ChatMessage readMessage(long messageId) {
        ChatMessage msg = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_MESSAGES,
                MESSAGE_COLUMNS, KEY_MESSAGE_ID + "=?",
                new String[] {String.valueOf(messageId)}, null, null, null, null);
        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close();
            } else {
                cursor.moveToFirst();
                msg = populateMessageFromCursor(cursor);
                cursor.close();
            }
        }
        return msg;
    }

    /**
     * Deletes pending messages with the given server id. Id 0 is skipped and returns false. On
     * success the PENDING_MESSAGE_DELETED event is raised with the id.
     */
    public boolean deleteMessage(long messageId) {
        boolean retVal = false;
        SQLiteDatabase db;
        if (messageId != 0) {
            db = this.getWritableDatabase();
            db.beginTransaction();
            try {
                Log.d("Deleting Message", String.valueOf(messageId));
                int rowsUpdated = db.delete(TABLE_MESSAGES,
                        KEY_MESSAGE_ID + "=?",
                        new String[]{String.valueOf(messageId)});

                // The transaction is marked successful only when rows were removed. Otherwise it
                // ends unmarked and nothing is committed, though nothing was deleted either.
                if (rowsUpdated > 0) {
                    db.setTransactionSuccessful();
                    retVal = true;
                    PubSubBus.RaiseEvent(ChatEvent.PENDING_MESSAGE_DELETED, messageId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
        return retVal;
    }

    /**
     * Deletes the pending message with this UUID. It returns true whenever no exception occurs,
     * even if no row matched.
     */
    public boolean deleteMessage(UUID messageUID) {
        boolean retVal = false;
        SQLiteDatabase db;
        db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE_MESSAGES,
                    KEY_UID + "=?",
                    new String[]{String.valueOf(messageUID)});
            db.setTransactionSuccessful();
            retVal = true;
            Log.d("Deleted Message", String.valueOf(messageUID));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return retVal;
    }

    /**
     * Returns the conversation's message at the offset in message_id order. NULL ids sort first in
     * SQLite, so unsent messages come before sent ones. Returns null past the end.
     */
    public ChatMessage getMessageAtIndex(UUID conversationId, int offset) {
        ChatMessage message = null;
        SQLiteDatabase db = this.getReadableDatabase();
        String MESSAGE_QUERY = "SELECT " + MESSAGE_COLUMN_STRING +
                " FROM " + TABLE_MESSAGES +
                " WHERE " + KEY_CONVERSATION_ID + "=?" +
                " ORDER BY " + KEY_MESSAGE_ID +
                " LIMIT 1 OFFSET ?";
        Cursor cursor = db.rawQuery(MESSAGE_QUERY, new String[] {conversationId.toString(), String.valueOf(offset)});
        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close();
            } else {
                cursor.moveToFirst();
                message = populateMessageFromCursor(cursor);
                cursor.close();
            }
        }
        return message;
    }

    /**
     * Looks up a pending message by its local UUID. This works before a server id is assigned.
     */
    public ChatMessage readPendingMessage(UUID uid) {
        ChatMessage msg = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_MESSAGES,
                MESSAGE_COLUMNS, KEY_UID + "=?",
                new String[] {uid.toString()}, null, null, null, null);
        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close();
            } else {
                cursor.moveToFirst();
                msg = populateMessageFromCursor(cursor);
                cursor.close();
            }
        }
        return msg;
    }

    /**
     * Builds a frame's metadata from its frame avatar rows, loading each avatar's messages and
     * attachment with further queries. Returns null when the frame has no avatars.
     */
    public FrameMetadata readFrameMetadata(long frameId) {
        FrameMetadata metadata = null;
        SQLiteDatabase db = this.getReadableDatabase();
        FrameMetadata fm = new FrameMetadata();
        Cursor cursor = db.query(TABLE_FRAME_AVATARS,
                FRAME_AVATAR_COLUMNS, KEY_FRAME_ID + "=?",
                new String[] {String.valueOf(frameId)},
                null, null, null, null);
        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close();
            } else {
                if (cursor.moveToFirst()) {
                    do {
                        FrameAvatar fa = populateFrameAvatarFromCursor(cursor);
                        fa.Messages = readMessagesForFrameAvatar(fa.Id);
                        fa.Attachment = readAttachmentForFrameAvatar(fa.Id);
                        fm.Avatars.add(fa);
                    } while (cursor.moveToNext());
                }
                cursor.close();
                metadata = fm;
            }
        }
        return metadata;
    }

    /**
     * Deletes every child row of a frame inside the caller's transaction: for each frame avatar
     * its messages and attachment, then the frame avatar rows themselves. A frame without avatars
     * leaves the tables untouched.
     */
    void removeFrameMetadata(long frameId, SQLiteDatabase db) {
        try {
            Cursor cursor = db.query(TABLE_FRAME_AVATARS,
                    FRAME_AVATAR_COLUMNS, KEY_FRAME_ID + "=?",
                    new String[]{String.valueOf(frameId)},
                    null, null, null, null);
            if (cursor != null) {
                if (!cursor.moveToFirst()) {
                    cursor.close();
                } else {
                    if (cursor.moveToFirst()) {
                        do {
                            long id = cursor.getLong(cursor.getColumnIndex(KEY_ID));
                            db.delete(TABLE_FRAME_MESSAGES,
                                    KEY_FRAME_AVATAR_ID + "=?",
                                    new String[]{String.valueOf(id)});
                            db.delete(TABLE_AVATAR_ATTACHMENTS,
                                    KEY_FRAME_AVATAR_ID + "=?",
                                    new String[]{String.valueOf(id)});
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                    // Runs after the cursor is closed, because the loop above needs the avatar ids
                    // that this delete removes.
                    db.delete(TABLE_FRAME_AVATARS, KEY_FRAME_ID + "=?", new String[] {String.valueOf(frameId)});
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports whether a frame message with this id exists. It uses the caller's database so the
     * check sees uncommitted writes in the same transaction.
     */
    boolean haveFrameMessage(long frameMessageId, SQLiteDatabase db) {
        Cursor cursor = db.query(TABLE_FRAME_MESSAGES,
                new String [] {KEY_MESSAGE_ID}, KEY_MESSAGE_ID + "=?",
                new String [] {String.valueOf(frameMessageId)}, null, null, null, null);
        boolean retVal = false;
        if (cursor == null) {
            retVal = false;
        } else if (!cursor.moveToFirst()) {
            retVal = false;
            cursor.close();
        } else {
            retVal = true;
            cursor.close();
        }
        return retVal;
    }

    /**
     * Returns the frame messages attached to one frame avatar with id, text and type only. It
     * returns null, not an empty list, when there are none.
     */
    ArrayList<ChatMessage> readMessagesForFrameAvatar(long frameAvatarId) {
        ArrayList<ChatMessage> list = null;
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<ChatMessage> frameMessages = new ArrayList<>();
        Cursor cursor = db.query(TABLE_FRAME_MESSAGES,
                FRAME_MESSAGE_COLUMNS, KEY_FRAME_AVATAR_ID + "=?",
                new String[] {String.valueOf(frameAvatarId)},
                null, null, null, null);
        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close();
            } else {
                if (cursor.moveToFirst()) {
                    do {
                        ChatMessage cm = new ChatMessage();
                        cm.Id = cursor.getLong(cursor.getColumnIndex(KEY_MESSAGE_ID));
                        cm.Text = cursor.getString(cursor.getColumnIndex(KEY_TEXT));
                        cm.Type = cursor.getInt(cursor.getColumnIndex(KEY_TYPE));
                        frameMessages.add(cm);
                    } while (cursor.moveToNext());
                }
                cursor.close();
                list = frameMessages;
            }
        }
        return list;
    }

    /**
     * Reports whether any frame message already has this message id. It uses its own readable
     * database, so it is meant for calls outside a write transaction.
     */
    public boolean haveFrameForMessage(long messageId) {
        boolean retVal = true;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_FRAME_MESSAGES,
                new String[]{KEY_MESSAGE_ID},
                KEY_MESSAGE_ID + "=?",
                new String[]{String.valueOf(messageId)}, null, null, null, null);
        if (cursor == null || !cursor.moveToFirst()) {
            retVal = false;
        }
        if (cursor != null) {cursor.close();}
        return retVal;
    }

    /**
     * Sets the local uri on attachment rows carrying this message id and returns the number of
     * rows changed.
     */
    public int addLocalUriToFrameMessage(long messageId, String localUri) {
        SQLiteDatabase db = this.getReadableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(KEY_URI, localUri);
        int rowsUpdates = db.update(TABLE_AVATAR_ATTACHMENTS, cv, KEY_MESSAGE_ID + "=?", new String[]{String.valueOf(messageId)});
        return rowsUpdates;
    }

    /**
     * Reads the single attachment of a frame avatar, or null if it has none. LocalUri is not
     * loaded here, unlike readFrameAttachment.
     */
    private AvatarAttachment readAttachmentForFrameAvatar(long frameAvatarId) {
        AvatarAttachment aa;
        SQLiteDatabase db = this.getReadableDatabase();
        aa = new AvatarAttachment();
        Cursor cursor = db.query(TABLE_AVATAR_ATTACHMENTS,
                FRAME_ATTACHMENT_COLUMNS, KEY_FRAME_AVATAR_ID + "=?",
                new String[] {String.valueOf(frameAvatarId)},
                null, null, null, null);
        if (cursor == null) {
            aa = null;
        } else if (!cursor.moveToFirst()) {
            cursor.close();
            aa = null;
        } else {
            cursor.moveToFirst();
            aa.Filename = cursor.getString(cursor.getColumnIndex(KEY_NAME));
            aa.IsReady = cursor.getInt(cursor.getColumnIndex(KEY_IS_READY)) == 1;
            aa.MessageId = cursor.getLong(cursor.getColumnIndex(KEY_MESSAGE_ID));
            aa.Type = cursor.getInt(cursor.getColumnIndex(KEY_TYPE));
            cursor.close();
        }
        return aa;
    }

    /**
     * Builds a FrameAvatar from the current row. A NULL uid makes UUID.fromString throw, and the
     * exception propagates through readFrameMetadata.
     */
    private FrameAvatar populateFrameAvatarFromCursor(Cursor cursor) {
        FrameAvatar fa = new FrameAvatar();
        fa.FriendKey = UUID.fromString(cursor.getString(cursor.getColumnIndex(KEY_UID)));
        fa.Id = cursor.getLong(cursor.getColumnIndex(KEY_ID));
        fa.Username = cursor.getString(cursor.getColumnIndex(KEY_USERNAME));
        fa.X = cursor.getDouble(cursor.getColumnIndex(KEY_X));
        fa.Y = cursor.getDouble(cursor.getColumnIndex(KEY_Y));
        return fa;
    }

    /**
     * Marks the attachment for this frame and message as ready. Exactly one changed row is
     * expected. Any other count is only logged as a warning.
     */
    public void markAttachmentReady(long frameId, long messageId) {
        SQLiteDatabase db = this.getReadableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(KEY_IS_READY, true);
        int count = db.update(TABLE_AVATAR_ATTACHMENTS, cv,
                KEY_FRAME_ID + "=? AND " + KEY_MESSAGE_ID + "=?",
                new String[] {String.valueOf(frameId), String.valueOf(messageId)});
        if (count != 1) {
            Log.w("Database Warning", "No attachment found for mark ready! PANIC!!!!");
        } else {
            Log.d("Attachment marked as ready", String.valueOf(messageId));
        }
    }

    /**
     * Returns the first attachment found for any avatar in the frame, including its local uri, or
     * null when the frame has none.
     */
    public AvatarAttachment readFrameAttachment(long frameId) {
        AvatarAttachment aa;
        SQLiteDatabase db = this.getReadableDatabase();
        aa = new AvatarAttachment();
        Cursor cursor = db.query(TABLE_AVATAR_ATTACHMENTS,
                FRAME_ATTACHMENT_COLUMNS, KEY_FRAME_ID + "=?",
                new String[] {String.valueOf(frameId)},
                null, null, null, null);
        if (cursor == null) {
            aa = null;
        } else if (!cursor.moveToFirst()) {
            cursor.close();
            aa = null;
        } else {
            cursor.moveToFirst();
            aa.Filename = cursor.getString(cursor.getColumnIndex(KEY_NAME));
            aa.MessageId = cursor.getLong(cursor.getColumnIndex(KEY_MESSAGE_ID));
            aa.Type = cursor.getInt(cursor.getColumnIndex(KEY_TYPE));
            aa.LocalUri = cursor.getString(cursor.getColumnIndex(KEY_URI));
            aa.IsReady = cursor.getInt(cursor.getColumnIndex(KEY_IS_READY)) == 1;
            cursor.close();
        }
        return aa;
    }

    /**
     * Stores only the local uri, on rows matching the attachment's message id. It returns the
     * number of rows changed.
     */
    public int updateAttachment(AvatarAttachment attachment) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(KEY_URI, attachment.LocalUri);
        return db.update(TABLE_AVATAR_ATTACHMENTS, cv, KEY_MESSAGE_ID + "=?", new String[] {String.valueOf(attachment.MessageId)});
    }

    /**
     * Writes a frame's avatars, attachments and messages within the caller's transaction, updating
     * existing rows and inserting new ones. It returns true unless an exception escapes the loop.
     * Constraint errors on single inserts are printed and skipped.
     */
    boolean writeFrameMetadata(FrameMetadata metadata, long frameId, SQLiteDatabase db) {
        Log.d(TAG, "Writing Metadata - " + frameId);
        boolean retVal = false;
        try {
            for (FrameAvatar avatar : metadata.Avatars) {
                ContentValues av = new ContentValues();
                av.put(KEY_ID, avatar.Id);
                av.put(KEY_UID, avatar.FriendKey.toString());
                av.put(KEY_USERNAME, avatar.Username);
                av.put(KEY_X, avatar.X);
                av.put(KEY_Y, avatar.Y);
                av.put(KEY_FRAME_ID, frameId);

                // Checks for an existing row with this frame avatar id to choose between update
                // and insert. The id is unique across all frames, not only this one.
                Cursor c = db.rawQuery(
                        "SELECT " + KEY_ID +
                                " FROM " + TABLE_FRAME_AVATARS +
                                " WHERE " + KEY_ID + "=?",
                        new String[] {String.valueOf(avatar.Id)});
                if (c.getCount() > 0) {
                    db.update(TABLE_FRAME_AVATARS, av, KEY_ID + "=?", new String[] {String.valueOf(avatar.Id)});
                } else {
                    db.insert(TABLE_FRAME_AVATARS, null, av);
                }
                c.close();

                // The attachment write tries an update keyed by frame avatar id first. Only when
                // no row changes is a new row inserted.
                if (avatar.Attachment != null) {
                    ContentValues attVal = new ContentValues();
                    attVal.put(KEY_FRAME_AVATAR_ID, avatar.Id);
                    attVal.put(KEY_MESSAGE_ID, avatar.Attachment.MessageId);
                    attVal.put(KEY_NAME, avatar.Attachment.Filename);
                    attVal.put(KEY_TYPE, avatar.Attachment.Type);
                    attVal.put(KEY_FRAME_ID, frameId);
                    attVal.put(KEY_URI, avatar.Attachment.LocalUri);
                    if (avatar.Attachment.IsReady) {
                        attVal.put(KEY_IS_READY, 1);
                    } else {
                        attVal.put(KEY_IS_READY, 0);
                    }

                    // A row count above zero means the attachment existed and has now been
                    // overwritten with the incoming values, including the ready flag.
                    int numUpdates = db.update(
                            TABLE_AVATAR_ATTACHMENTS,
                            attVal, KEY_FRAME_AVATAR_ID + "=?",
                            new String[] {String.valueOf(avatar.Id)});
                    if (numUpdates > 0) {
                        Log.d(TAG, "Updated metadata...");
                    } else {
                        Log.d(TAG, "Inserting metadata...");
                        try {
                            db.insert(TABLE_AVATAR_ATTACHMENTS, null, attVal);
                        } catch (SQLiteConstraintException sqlException) {
                            sqlException.printStackTrace();
                        }
                    }
                }

                // avatar.Messages must be non-null. readMessagesForFrameAvatar can produce null,
                // so metadata built from it must be given a list before being written back.
                for (ChatMessage cm : avatar.Messages) {
                    ContentValues mv = new ContentValues();
                    mv.put(KEY_MESSAGE_ID, cm.Id);
                    mv.put(KEY_TEXT, cm.Text);
                    mv.put(KEY_TYPE, cm.Type);
                    mv.put(KEY_FRAME_ID, frameId);
                    mv.put(KEY_FRAME_AVATAR_ID, avatar.Id);
                    // Existence is checked by message id alone, while the update below also
                    // requires this avatar id to match.
                    if (haveFrameMessage(cm.Id, db)) {
                        db.update(TABLE_FRAME_MESSAGES, mv,
                                KEY_FRAME_AVATAR_ID + "=? AND " + KEY_MESSAGE_ID + "=?",
                                new String[]{String.valueOf(avatar.Id), String.valueOf(cm.Id)});
                    } else {
                        try {
                            db.insert(TABLE_FRAME_MESSAGES, null, mv);
                        } catch (SQLiteConstraintException sqlException) {
                            sqlException.printStackTrace();
                        }
                    }
                }
            }
            // Reached only after every avatar has been processed. An exception that escapes any
            // step leaves the result false.
            retVal = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }
}
