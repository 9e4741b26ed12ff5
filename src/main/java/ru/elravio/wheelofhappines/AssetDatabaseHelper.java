package ru.elravio.wheelofhappines;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens a prebuilt SQLite file shipped in assets as wyhdb.db. onCreate and onUpgrade are empty, so
 * the schema comes only from that file.
 */
public class AssetDatabaseHelper extends SQLiteOpenHelper {

    private static String dbName = "wyhdb.db";
    private static String dbPath;
    private static String filesDirPath;
    private Context context;
    private static String logTag = "*********************";


    public AssetDatabaseHelper(Context context){
        super(context, dbName, null, 1);

        this.context = context;
        // No separator is added, so the path is "<filesDir>wyhdb.db", a file beside the files
        // directory and not inside it. Every new instance overwrites these statics.
        dbPath       = context.getFilesDir().getPath() + dbName;
        filesDirPath = context.getFilesDir().getPath();
        // Здесь инициализируем в переменной dbPath путь на наше приложение вместе с названием базы даннных.
    }


    // Метод, вызываемый при создании базы данных; здесь ничего не делается
    @Override
    public void onCreate(SQLiteDatabase db) { }   // android system invoke this method



    // процедура для обновления базы данных, когда ее версия стала больше, чем предыдущая версия
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }    // android system invoke this method




    /**
     * Copies the asset only when no file exists at dbPath. An existing file is never replaced.
     */
    void copyDatabaseFromAssets(){

        try{
            File dbFile = new File(dbPath);

            if (!dbFile.exists()){

                getReadableDatabase(); // здесь вызывает метод onCreate, но ничего не происходит

                // объект, который читает данные из нашей базы по адресу dbName или wyhdb.db в папке assets
                InputStream myInput = context.getAssets().open(dbName);

                // Открываем пустой файл снизу
                OutputStream myOutput = new FileOutputStream(dbPath); // Path to the just created empty db

                // передаем байты из внешней базы во внутреннюю
                byte[] buffer = new byte[1024];

                int length;

                // Copies in 1024-byte chunks. read returns -1 at the end of the stream.
                while ( (length = myInput.read(buffer))>0 ){
                    myOutput.write(buffer, 0, length);
                }

                // закрываем потоки
                myOutput.flush();
                myOutput.close();
                myInput.close();
            }

            Log.d(logTag, "  DB_NAME  " + dbName + "   DB_PATH_TEST     " + filesDirPath + "   DB_PATH   " + dbPath);
        }

        catch(IOException e) {
            // The IOException is only logged. If the asset is missing, no file exists at dbPath
            // and openDatabase then fails.
            Log.d("DatabaseHelper", e.getMessage());
        }
    }



    public SQLiteDatabase openDatabase()
    {
        // Opens dbPath directly in read-write mode, not through the helper's own
        // getReadableDatabase.
        return SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
    }

}
