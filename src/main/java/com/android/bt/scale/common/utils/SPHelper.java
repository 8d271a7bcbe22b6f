/*
 * Wraps two private SharedPreferences files, the main one and one named with an _only suffix,
 * behind static helpers that store and read String, Integer, Boolean, Float and Long values by
 * checking the runtime class of the value or default. Other objects are turned into Base64 text of
 * Java serialization, kept as strings and decoded on read; getEmployeeName uses this to load the
 * list stored under employeeList. Methods that take a Context do nothing, or return null, when it
 * is null. Serialization errors are printed and swallowed.
 */
package com.android.bt.scale.common.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.android.bt.scale.common.bean.EmployeeInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.List;

/***
 * SharePreferences工具类
 */
public class SPHelper {
    /**
     * Main store's file name; SP_NAME_ONLY becomes "rochi_v1_only", a separate file that remove
     * and clear never touch.
     */
    private static final String SP_NAME = "rochi_v1";
    public static final String SP_NAME_ONLY = SP_NAME + "_only";

    /**
     * Returns null for a null context, so every caller checks before editing; saving is left to
     * the caller's apply or commit.
     */
    @SuppressLint("CommitPrefEdits")
    private static SharedPreferences.Editor getEditor(Context ctx) {
        if (null == ctx) {
            return null;
        }

        return getSharedPreferences(ctx).edit();
    }

    @SuppressLint("CommitPrefEdits")
    private static SharedPreferences.Editor getEditorOnly(Context ctx) {
        if (null == ctx) {
            return null;
        }

        return getSharedPreferencesOnly(ctx).edit();
    }

    /**
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    private static SharedPreferences getSharedPreferences(Context ctx) {
        if (null == ctx) {
            return null;
        }

        return ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    private static SharedPreferences getSharedPreferencesOnly(Context ctx) {
        if (null == ctx) {
            return null;
        }

        return ctx.getSharedPreferences(SP_NAME_ONLY, Context.MODE_PRIVATE);
    }

    /**
     * The value's runtime class picks the typed setter, and a null value removes the key. A type
     * outside the five, e.g. 3.5 which autoboxes to Double, stores nothing, yet apply still runs.
     */
    public static void put(Context context, String key, Object val) {
        SharedPreferences.Editor editor = getEditor(context);
        if (null == editor) {
            return;
        }

        if (null != val) {
            if (val instanceof String) {
                String data = (String) val;
                editor.putString(key, data);
            } else if (val instanceof Integer) {
                int data = (Integer) val;
                editor.putInt(key, data);
            } else if (val instanceof Boolean) {
                boolean data = (Boolean) val;
                editor.putBoolean(key, data);
            } else if (val instanceof Float) {
                float data = (Float) val;
                editor.putFloat(key, data);
            } else if (val instanceof Long) {
                long data = (Long) val;
                editor.putLong(key, data);
            }
        } else {
            editor.remove(key);
        }

        // apply updates the in-memory values at once and writes to disk in the background.
        editor.apply();
    }

    /**
     * Same rules as put, but against the _only file.
     */
    public static void putOnly(Context context, String key, Object val) {
        SharedPreferences.Editor editor = getEditorOnly(context);
        if (null == editor) {
            return;
        }

        if (null != val) {
            if (val instanceof String) {
                String data = (String) val;
                editor.putString(key, data);
            } else if (val instanceof Integer) {
                int data = (Integer) val;
                editor.putInt(key, data);
            } else if (val instanceof Boolean) {
                boolean data = (Boolean) val;
                editor.putBoolean(key, data);
            } else if (val instanceof Float) {
                float data = (Float) val;
                editor.putFloat(key, data);
            } else if (val instanceof Long) {
                long data = (Long) val;
                editor.putLong(key, data);
            }
        } else {
            editor.remove(key);
        }

        editor.apply();
    }

    /**
     * The default's class picks the typed getter, so it must match the stored type: get(ctx,
     * "count", 0) calls getInt and returns an Integer. If the key holds a different type,
     * SharedPreferences throws ClassCastException.
     */
    public static Object get(Context context, String key, Object defVal) {
        SharedPreferences pre = getSharedPreferences(context);
        if (null == pre) {
            return null;
        }

        if (null != defVal) {
            if (defVal instanceof String) {
                String def = (String) defVal;
                return pre.getString(key, def);
            } else if (defVal instanceof Integer) {
                int def = (Integer) defVal;
                return pre.getInt(key, def);
            } else if (defVal instanceof Boolean) {
                boolean def = (Boolean) defVal;
                return pre.getBoolean(key, def);
            } else if (defVal instanceof Float) {
                float def = (Float) defVal;
                return pre.getFloat(key, def);
            } else if (defVal instanceof Long) {
                long def = (Long) defVal;
                return pre.getLong(key, def);
            }
        } else {
            // A null default is treated as a String lookup, so a missing key yields null.
            String def = null;
            return pre.getString(key, def);
        }

        // Reached only when the default's type is none of the five supported ones.
        return null;
    }

    /**
     * Same lookup rules as get, read from the _only file.
     */
    public static Object getOnly(Context context, String key, Object defVal) {
        SharedPreferences pre = getSharedPreferencesOnly(context);
        if (null == pre) {
            return null;
        }

        if (null != defVal) {
            if (defVal instanceof String) {
                String def = (String) defVal;
                return pre.getString(key, def);
            } else if (defVal instanceof Integer) {
                int def = (Integer) defVal;
                return pre.getInt(key, def);
            } else if (defVal instanceof Boolean) {
                boolean def = (Boolean) defVal;
                return pre.getBoolean(key, def);
            } else if (defVal instanceof Float) {
                float def = (Float) defVal;
                return pre.getFloat(key, def);
            } else if (defVal instanceof Long) {
                long def = (Long) defVal;
                return pre.getLong(key, def);
            }
        } else {
            String def = null;
            return pre.getString(key, def);
        }

        return null;
    }

    /**
     * @param context 上下文
     * @param object  要保存的对象
     * @param key     key值
     */
    public static void saveObject(Context context, Object object, String key) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        String curObjectStr = null;
        try {
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            // An object that is not Serializable makes writeObject throw NotSerializableException,
            // an IOException, so nothing is saved.
            objectOutputStream.writeObject(object);

            byte[] curObject = byteArrayOutputStream.toByteArray();
            // Base64.DEFAULT inserts line breaks; decoding with the same flag accepts them.
            curObjectStr = Base64.encodeToString(curObject, Base64.DEFAULT);

            SharedPreferences.Editor editor = getEditor(context);
            if (null != editor) {
                editor.putString(key, curObjectStr);
                // commit writes synchronously, unlike put's apply, so the value is on disk when
                // this returns.
                editor.commit();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param context 上下文
     * @param key     key值
     * @return 取出的对象
     */
    public static Object getObject(Context context, String key) {
        SharedPreferences pre = getSharedPreferences(context);
        if (null == pre) {
            return null;
        }

        // A missing key gives null, which skips decoding and returns null.
        String saveObjectStr = pre.getString(key, null);
        if (null != saveObjectStr) {
            // Invalid Base64 makes decode throw IllegalArgumentException, which none of the
            // catches below handle, so it reaches the caller.
            byte[] saveObject = Base64.decode(saveObjectStr.getBytes(), Base64.DEFAULT);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(saveObject);

            try {
                ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);

                try {
                    // Returns the rebuilt object as Object; the caller casts it to the type that
                    // was saved.
                    return objectInputStream.readObject();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            } catch (StreamCorruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Same encoding as saveObject without storing; returns null when serialization fails.
     */
    public static String objectToString(Object object) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        String curObjectStr = null;
        try {
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(object);

            byte[] curObject = byteArrayOutputStream.toByteArray();
            curObjectStr = Base64.encodeToString(curObject, Base64.DEFAULT);

            return curObjectStr;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Inverse of objectToString; null input, a class that can't be found or a corrupt stream all
     * give null.
     */
    public static Object stringToObject(String objectStr) {
        String saveObjectStr = objectStr;
        if (null != saveObjectStr) {
            byte[] saveObject = Base64.decode(saveObjectStr.getBytes(), Base64.DEFAULT);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(saveObject);

            try {
                ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);

                try {
                    return objectInputStream.readObject();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            } catch (StreamCorruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * remove
     *
     * @param context 上下文
     * @param key     key值
     */
    public static void remove(Context context, String key) {
        SharedPreferences.Editor editor = getEditor(context);
        if (null == editor) {
            return;
        }

        // Touches only the main file; keys in the _only file stay.
        editor.remove(key);
        editor.apply();
    }

    /**
     * clean
     *
     * @param context 上下文
     */
    public static void clear(Context context) {
        SharedPreferences.Editor editor = getEditor(context);
        if (null == editor) {
            return;
        }

        // Empties the main file only; the _only file keeps its values.
        editor.clear();
        editor.apply();

    }

    //清除所有收款商户信息
    public static void cleanAllPayInfo(Context context) {
        // Each key goes through remove, so every removal is its own apply.
        String[] keys = {"mchntInfo", "mchntInfo_leshua", "mchntInfo_changsha", "defaultPlatformId",
                "onlinePayWay", "isSuppotOnlinePay", "isSuppotLeshuaPay", "isSuppotChangshaPay"};
        for (String key : keys) {
            remove(context, key);
        }
    }

    /**
     * 根据员工id获取员工昵称
     * @param context 上下文
     * @param emid    员工id
     * @return 员工昵称，未找到时为null
     */
    public static String getEmployeeName(Context context,int emid) {
        // Reads the list that saveObject stored under employeeList; null when the key is absent or
        // decoding fails.
        List<EmployeeInfo> employeeInfos = (List<EmployeeInfo>) SPHelper.getObject(context, "employeeList");
        if (employeeInfos != null) {
            for (EmployeeInfo info : employeeInfos) {
                // Linear search; if ids repeat, the first match wins, and no match gives null.
                if (info.getEmployeeId() == emid) {
                    return info.getNickname();
                }
            }
        }

        return null;
    }

}
