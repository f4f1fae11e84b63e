/*
 * Stores timestamped byte streams under URIs in one SQLite table. The database opens lazily: each
 * data method goes through getDatabase, which calls initialize, and that creates the directory,
 * the file and the table on first use. After close drops the handle, the next call reopens it. A
 * write reads the whole stream into bytes, inserts the row or replaces the one with the same uri,
 * and returns a new stream over those bytes for the caller to parse.
 */
package com.talvovel.droid4me.cache;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talvovel.droid4me.bo.Business;

/**
 * A persistence in a SQLite table with the columns {@code uri}, {@code lastUpdate} (milliseconds)
 * and {@code contents} (the stored bytes): the instance of index i uses the table
 * {@code TABLE_NAMES[i]} of the database file {@code FILE_NAMES[i]} in its storage directory.
 */
public class DbPersistence
    extends Persistence
{

  /**
   * The database file name of each instance, by index.
   */
  public static String[] FILE_NAMES;

  /**
   * The table name of each instance, by index.
   */
  public static String[] TABLE_NAMES;

  private final String fileName;

  private final String tableName;

  private SQLiteDatabase database;

  public DbPersistence(String storageDirectoryPath, int instanceIndex)
  {
    super(storageDirectoryPath);
    // FILE_NAMES and TABLE_NAMES must be set before construction, and instanceIndex must be within
    // both arrays.
    fileName = FILE_NAMES[instanceIndex];
    tableName = TABLE_NAMES[instanceIndex];
  }

  @Override
  public synchronized boolean isInitialized()
  {
    return database != null;
  }

  @Override
  public synchronized void initialize()
  {
    if (database == null)
    {
      new File(getStorageDirectoryPath()).mkdirs();
      database = SQLiteDatabase.openOrCreateDatabase(new File(getStorageDirectoryPath(), fileName), null);
      // uri is the primary key, so each URI holds at most one row.
      database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (uri TEXT PRIMARY KEY, lastUpdate INTEGER, contents BLOB)");
    }
  }

  @Override
  public void clear()
  {
    getDatabase().delete(tableName, null, null);
  }

  @Override
  public synchronized void close()
  {
    if (database != null)
    {
      database.close();
      // With the handle null, isInitialized answers false and getDatabase reopens the database.
      database = null;
    }
  }

  @Override
  protected void cleanUp()
  {
    getDatabase().execSQL("VACUUM");
  }

  @Override
  public Values.Info<InputStream> readInputStream(String uri)
  {
    final Cursor cursor = getDatabase().query(tableName, new String[] { "lastUpdate", "contents" }, "uri = ?", new String[] { uri }, null, null, null);
    try
    {
      if (cursor.moveToFirst() == false)
      {
        // Cacher takes null as nothing persisted and goes to the source.
        return null;
      }
      // Indexes follow the projection: 0 is lastUpdate, 1 is contents. The source is always
      // IOStreamer, whatever source was written.
      return new Values.Info<InputStream>(new ByteArrayInputStream(cursor.getBlob(1)), new Date(cursor.getLong(0)), Business.Source.IOStreamer);
    }
    finally
    {
      cursor.close();
    }
  }

  @Override
  public InputStream writeInputStream(String uri, Values.Info<InputStream> info)
      throws PersistenceException
  {
    final byte[] bytes;
    try
    {
      // toBytes reads and closes the caller's stream.
      bytes = toBytes(info.value);
    }
    catch (IOException exception)
    {
      throw new PersistenceException("Cannot read the stream to store under '" + uri + "'", exception);
    }
    final ContentValues values = new ContentValues();
    values.put("uri", uri);
    values.put("lastUpdate", info.timestamp.getTime());
    values.put("contents", bytes);
    // CONFLICT_REPLACE replaces an existing row for the same uri.
    getDatabase().insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    return new ByteArrayInputStream(bytes);
  }

  @Override
  public void remove(String uri)
  {
    getDatabase().delete(tableName, "uri = ?", new String[] { uri });
  }

  private synchronized SQLiteDatabase getDatabase()
  {
    initialize();
    return database;
  }

}
