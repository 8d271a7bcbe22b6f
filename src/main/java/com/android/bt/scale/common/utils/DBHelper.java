/*
 * Gives the app read access to a bank lookup database shipped as an asset. init builds the single
 * shared instance; if the database file at the fixed path cannot be opened, it is rebuilt from the
 * asset and opened again, and the open connection is kept in mDataBase. Both getBankInfo methods
 * query that connection with substring LIKE matches and return null when it is absent or nothing
 * matches. close drops both the connection and the shared instance, so init must run again before
 * further use.
 */
package com.android.bt.scale.common.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.android.bt.scale.common.bean.BankInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DBHelper extends SQLiteOpenHelper {
    private static final String TAG = "DBHelper";

    /**
     * DB_PATH + DB_NAME is the full file path, used as the helper's name and by the direct open,
     * create and copy calls.
     */
    private static String DB_PATH = "/data/data/com.android.bt.rc/databases/";
    private static String DB_NAME = "bank_info.db";
    private static final String ASSETS_NAME = "bank_info.db";
    /**
     * Also passed as the flags argument of openDatabase, where 1 equals
     * SQLiteDatabase.OPEN_READONLY, so mDataBase only reads.
     */
    private static final int DB_VERSION = 1;
    private SQLiteDatabase mDataBase = null;
    private Context mContext;

    /**
     * End of the constructor chain; the factory argument is not forwarded, and null is passed
     * instead.
     */
    private DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                     int version) {
        super(context, name, null, version);
        mContext = context;
    }

    private static DBHelper instanse = null;
    /**
     * Only the first call builds the instance; an IOException while copying is printed and
     * swallowed, which can leave the instance without an open connection, so both lookups then
     * return null.
     */
    public static void init(Context context) {
        if (instanse == null) {
            instanse = new DBHelper(context);
            try {
                instanse.createDataBase();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Null before init and again after close.
     */
    public static DBHelper getInstanse() {
        return instanse;
    }

    private DBHelper(Context context, String name, int version) {
        this(context, name, null, version);
    }

    private DBHelper(Context context, String name) {
        this(context, name, DB_VERSION);
    }

    private DBHelper(Context context) {
        this(context, DB_PATH + DB_NAME);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    private void createDataBase() throws IOException {
        boolean dbExist = checkDataBase();
        if (!dbExist) {
            // Reached only when the open failed: the directory is made if needed and any existing
            // file that would not open is deleted.
            File file = new File(DB_PATH);;
            if(!file.exists()) {
                file.mkdirs();
            }
            file = new File(DB_PATH + DB_NAME);
            if (file.exists()) {
                file.delete();
            }
            // Creates an empty database file and closes it at once; copyDataBase then overwrites
            // its bytes with the asset.
            SQLiteDatabase.openOrCreateDatabase(file, null).close();
            this.copyDataBase();
            // Reopened so mDataBase points at the copied data; the result is not checked.
            checkDataBase();
        }
    }

    /**
     * Besides reporting success, leaves the connection open in mDataBase, closing any earlier one
     * first; returns false when openDatabase throws SQLiteException.
     */
    private boolean checkDataBase() {
        if (mDataBase != null) {
            mDataBase.close();
        }
        mDataBase = null;
        boolean isCreate = true;
        try {
            mDataBase = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, DB_VERSION);
        } catch (SQLiteException e) {
            LogUtils.d(TAG, "check db error ! " + e.getMessage());
            isCreate = false;
        }
        if (mDataBase == null) {
            isCreate = false;
        }
        return isCreate;
    }

    private void copyDataBase() throws IOException {
       AssetManager manager = mContext.getAssets();
        InputStream is = manager.open(ASSETS_NAME);
        String outFileName = DB_PATH + DB_NAME;
        OutputStream os = new FileOutputStream(outFileName);
        byte[] buffer = new byte[1024];
        int l;
        try {
            // Copies 1 KB at a time until read returns 0 or -1 at end of stream.
            while ((l = is.read(buffer)) > 0) {
                os.write(buffer, 0, l);
            }

            os.flush();
        } finally {
            os.close();
            is.close();
        }
    }

    @Override
    public synchronized void close() {
        if (mDataBase != null) {
            mDataBase.close();
            mDataBase = null;
        }
        instanse = null;
        super.close();
    }

    /**
     * Tries area and name first; if any row matches, narrows by city too and takes the first city
     * match, else the first area-and-name row; if nothing matches, falls back to name alone. The
     * area and city on the result are the caller's inputs, not database values.
     */
    public BankInfo getBankInfo(String area, String city, String name) {
        BankInfo info = null;
        if (mDataBase != null) {
            String sql = "select F_unionpay_code, F_branch_name from t_bank_unionpay_code where F_bank_area like ? and F_bank_name like ?";
            // Each input is wrapped in % for substring matching, so any % or _ inside an input
            // also acts as a wildcard.
            Cursor cursor = mDataBase.rawQuery(sql, new String[]{"%" + area + "%", "%" + name + "%"});
            Cursor cursor1;
            if(cursor.getCount() > 0) {
                sql = "select F_unionpay_code, F_branch_name from t_bank_unionpay_code where F_bank_area like ? and F_bank_name like ? and F_bank_city like ?";
                cursor1 = mDataBase.rawQuery(sql, new String[]{"%" + area + "%", "%" + name + "%", "%" + city + "%"});
                info = new BankInfo();
                if(cursor1.getCount() > 0) {
                    cursor1.moveToNext();
                    info.setArea(area);
                    // Index 1 is F_branch_name and 0 is F_unionpay_code, following the select
                    // order.
                    info.setBranchName(cursor1.getString(1));
                    info.setCiyt(city);
                    info.setCode(cursor1.getString(0));
                    info.setName(name);
                } else {
                    cursor.moveToNext();
                    info.setArea(area);
                    info.setBranchName(cursor.getString(1));
                    info.setCiyt(city);
                    info.setCode(cursor.getString(0));
                    info.setName(name);
                }
                cursor1.close();
            } else {
                sql = "select F_unionpay_code, F_branch_name from t_bank_unionpay_code where F_bank_name like ?";
                cursor1 = mDataBase.rawQuery(sql, new String[]{"%" + name + "%"});
                if(cursor1.getCount() > 0) {
                    info = new BankInfo();
                    cursor1.moveToNext();
                    info.setArea(area);
                    info.setCiyt(city);
                    info.setBranchName(cursor1.getString(1));
                    info.setCode(cursor1.getString(0));
                    info.setName(name);
                }
                cursor1.close();
            }
            cursor.close();
        }
        return info;
    }

    /**
     * Name-only lookup taking the first match; area and city are left unset on the result.
     */
    public BankInfo getBankInfo(String name) {
        BankInfo info = null;
        if (mDataBase != null) {
            String sql = "select F_unionpay_code, F_branch_name from t_bank_unionpay_code where F_bank_name like ?";
            Cursor cursor1 = mDataBase.rawQuery(sql, new String[]{"%" + name + "%"});
            if(cursor1.getCount() > 0) {
                info = new BankInfo();
                cursor1.moveToNext();
                info.setBranchName(cursor1.getString(1));
                info.setCode(cursor1.getString(0));
                info.setName(name);
            }
            cursor1.close();
        }
        return info;
    }
}
