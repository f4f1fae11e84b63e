/*
 * Fetches the product hierarchy of one store from the web services into a temporary persistence
 * database, then copies that database to a cache file, optionally splits the copy into gzipped
 * parts and deletes it. main turns the first argument into four flags and hands them to run, which
 * backs up the output db folder, sets the static web service and persistence settings, then runs
 * the phases in a fixed order: import, fill, split, delete. initializeDatabase must run before
 * importData, because the Persistence static arrays have to be set before any instance is used.
 * The static product counter is shared by every recursive category call.
 */
package lu.dralera.script;

import android.util.Log;

import com.talvovel.droid4me.cache.DbPersistence;
import com.talvovel.droid4me.cache.Persistence;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;
import com.talvovel.droid4me.ws.WebServiceClient;

import dalvalix.dralera.mobile.service.contractv3.model.SrvHierarchy;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import lu.dralera.Constants;
import lu.dralera.bo.FullComparioProductList;
import lu.dralera.ws.DraleraServices;

public final class Import
{

	private final static Logger log = LoggerFactory.getInstance(Import.class);

	private final static boolean USE_JDBC_DRIVER = false;

	private final static String TMP_DATABASE_NAME = "dralera.db";

	/**
	 * Running total over the whole recursive walk; it is static, so it is never reset between runs
	 * in the same JVM.
	 */
	private static int nbProductImported = 0;

	// size of a split part in bytes
	private static int SPLIT_FILE_SIZE = 1048576;

	/**
	 * @param args <import|fill|importfill <temporaryDirectoryPath> <dbFilePath>
	 */
	public static void main(String[] args) throws Values.CacheException, WebServiceClient.CallException, IOException, InterruptedException, DraleraServices.ParsingException
	{
		// Expects exactly the command, the temporary directory and the db root directory.
		if (args.length != 3)
		{
			printUsage();
		}
		else
		{
			boolean doImport = false;
			boolean doFill = false;
			boolean doSplit = false;
			boolean doDelete = false;
			final String command = args[0];
			// Matching is by substring, so "importfill" sets both import and fill, and the order
			// of words in the command does not matter because run fixes the order.
			if (command.contains("import"))
			{
				doImport = true;
			}
			if (command.contains("fill"))
			{
				doFill = true;
			}
			if (command.contains("split"))
			{
				doSplit = true;
			}
			if (command.contains("delete"))
			{
				doDelete = true;
			}
			// A command containing none of the four keywords only prints the usage and touches no
			// files.
			if (!doImport && !doFill && !doSplit && !doDelete)
			{
				printUsage();
			}
			else
			{
				new Import().run(doImport, doFill, doSplit, doDelete, args[1], args[2]);
			}
		}
	}

	private static void printUsage()
	{
		System.err.print("Usage: <import|fill|importfill> <temporaryDirectoryPath> <dbFilePath>");
	}

	public void run(boolean doImport, boolean doFill, boolean doSplit, boolean doDelete, String directoryPath, String dbDirectoryPath) throws WebServiceClient.CallException, Values.CacheException, IOException, InterruptedException,
			DraleraServices.ParsingException
	{
		LoggerFactory.logLevel = 4;

		// Output databases go into a "db" subfolder of the second path argument.
		final String dbDirectoryStr = dbDirectoryPath + "/db";
		log.info("Starting the import process into the temporary database directory '" + directoryPath + "' and generating the databases in the directory '" + dbDirectoryStr + "'");


		// let's backup the old directory
		final File contentsDirectoryOld = new File(dbDirectoryStr);
		// An existing db folder is renamed with an "_old" suffix, and nothing recreates it here;
		// transferData creates the folder again when it copies the file.
		if (contentsDirectoryOld.exists())
		{
			log.info("Backing up the db folder to '" + dbDirectoryStr + "_old" + "'");
			contentsDirectoryOld.renameTo(new File(dbDirectoryStr + "_old"));
		}
		else
		{
			contentsDirectoryOld.mkdirs();
		}
		final File contentsDirectory = new File(dbDirectoryStr);

		// Must be set before any DraleraServices call, since the base URL is built from the host.
		Constants.WEBSERVICES_HOST_URL = "http://mws.grocer.example";
		Constants.WEBSERVICES_BASE_URL = Constants.WEBSERVICES_HOST_URL + "/" + "Services";

		// we force the persistence parameters:
		initializeDatabase(directoryPath);

		if (doImport)
		{
			importData("fr", "LU");
		}

		// For example, a db root of "/out" gives "/out/db/cache_lu_fr.db".
		final String dbFilePath = dbDirectoryStr + "/cache_" + "LU".toLowerCase(Locale.getDefault()) + "_" + "fr".toLowerCase(Locale.getDefault()) + ".db";

		if (doFill)
		{
			transferData(dbFilePath);
		}

		// Defaults to true so that a delete without a split still runs.
		boolean isWellSplit = true;
		if (doSplit)
		{
			isWellSplit = splitFile(dbFilePath);
		}
		if (doDelete && isWellSplit)
		{
			deleteFile(dbFilePath);
		}
	}

	/**
	 * Registers four persistence instances in the same directory: instances 0 and 2 share
	 * "cache.db" with tables data and images, while 1 and 3 share the temporary file with tables
	 * data and filters. transferData reads instance 1's file.
	 */
	private void initializeDatabase(String directoryPath)
	{
		final File contentsDirectory = new File(directoryPath);
		contentsDirectory.mkdirs();

		Persistence.CACHE_DIRECTORY_PATHS = new String[] {
				contentsDirectory.getAbsolutePath(),
				contentsDirectory.getAbsolutePath(),
				contentsDirectory.getAbsolutePath(),
				contentsDirectory.getAbsolutePath() };

		DbPersistence.FILE_NAMES = new String[] {
				"cache.db",
				TMP_DATABASE_NAME,
				"cache.db",
				TMP_DATABASE_NAME };

		DbPersistence.TABLE_NAMES = new String[] {
				"data",
				"data",
				"images",
				"filters" };
		// Must match the length of the three arrays above.
		Persistence.INSTANCES_COUNT = 4;
		Persistence.IMPLEMENTATION_FQN = DbPersistence.class.getName();
	}

	private void importData(String language, String country) throws WebServiceClient.CallException, Values.CacheException
	{
		// Empties every persistence instance so the import starts from nothing.
		Persistence.clearAll();

		// we need to open a session with the web services
		DraleraServices.getInstance().openSession(
				"deviceID",
				"1,0",
				language + "-" + "BE", true);

		DraleraServices.getInstance().getStores(false);

		// The same fixed store uid is passed down to every hierarchy and product call.
		final List<SrvHierarchy> rootHierarchies = DraleraServices.getInstance().getRootHierarchies(false, "24064704");
		for (SrvHierarchy hierarchy : rootHierarchies)
		{
			handleProductCategories("24064704", hierarchy);
			// Logged after each root, so the figure is cumulative.
			log.info("Total product imported : " + nbProductImported);
		}

	}

	/**
	 * Recurses into children that have sub-hierarchies and are not promotional; leaves only
	 * trigger a product-list call whose count is added to nbProductImported. Any exception in a
	 * branch stops the import with a CacheException.
	 */
	private void handleProductCategories(String storeUid, final SrvHierarchy parentHierarchy) throws Values.CacheException
	{
		log.info("Handling the product category with name '" + parentHierarchy.getLabel() + "'");

		try
		{
			// If the depth-1 query returns the parent along with its children, dropping it stops
			// the method from handling the parent again and recursing without end.
			final List<SrvHierarchy> childLevelHierarchyList = removeParentFromHierarchy(
					DraleraServices.getInstance().getHierarchies(false, storeUid, parentHierarchy.getId(), 1), parentHierarchy.getId());

			for (SrvHierarchy childLevelHierarchy : childLevelHierarchyList)
			{
				// Promotional children are treated as leaves even when they have sub-levels.
				if (childLevelHierarchy.getNbHierarchies() > 0 && !childLevelHierarchy.IsPromo)
				{
					// We have a sub-level hierarchy
					handleProductCategories(storeUid, childLevelHierarchy);
				}
				else
				{
					try
					{
						// Asks for the first page of 20 products; only the reported total count is
						// used, so a category with 57 products adds 57, not 20.
						final FullComparioProductList productList = DraleraServices.getInstance().getComparioProductsList(false, storeUid, 1, 1, 20, "",
								childLevelHierarchy.getUrl());
						nbProductImported += productList.getProductCount();
					}
					catch (Exception e)
					{
						throw new Values.CacheException("Cannot import the products of the category '" + childLevelHierarchy.getLabel() + "'", e);
					}
				}
			}
		}
		catch (Exception e)
		{
			// The inner CacheException is caught here and wrapped again, so a failure deep in the
			// tree yields one wrapper per ancestor level.
			throw new Values.CacheException("Cannot import the category '" + parentHierarchy.getLabel() + "'", e);
		}
	}

	private void transferData(String dbFilePath) throws IOException, InterruptedException, lu.dralera.ws.DraleraServices.ParsingException
	{

		// Resolves to the temporary directory plus "dralera.db", the file of persistence instance
		// 1.
		final String sourcePath = Persistence.getInstance(1).getStorageDirectoryPath() + "/" + TMP_DATABASE_NAME;

		Log.i("Source path : ", sourcePath);

		final File sourceFile = new File(sourcePath);
		final File dbFile = new File(dbFilePath);
		// mkdirs creates the whole path, leaf included, as directories; delete then removes only
		// the empty leaf, leaving the parent folders in place. If a file already exists at the
		// path, mkdirs does nothing and delete removes the old file.
		dbFile.mkdirs();
		dbFile.delete();

		copy(sourceFile, dbFile);
	}

	/**
	 * Runs the sqlite3 command-line tool with one INSERT whose contents are a hex blob literal,
	 * then waits for it to exit. Its merged output is never read, and any failure is only logged.
	 */
	private void insertViaProcess(String dbFilePath, String uri, long expiry, String jsonAsHex)
	{
		try
		{
			final Process dbProcess = new ProcessBuilder().command("sqlite3", dbFilePath, "INSERT INTO data (\"uri\", \"lastUpdate\", \"contents\") VALUES (\"" + uri + "\", " + expiry + ", X'" + jsonAsHex + "');")
					.redirectErrorStream(true).start();
			dbProcess.waitFor();
		}
		catch (Exception exception)
		{
			log.error("Cannot insert to database", exception);
		}

	}

	/**
	 * Loads the SQLite JDBC driver by name and returns early if it is absent. The statement and
	 * connection are closed in finally blocks, and close errors are ignored.
	 */
	private void insertViaJDBC(String dbFilePath, String uri, long expiry, String jsonAsHex)
	{
		try
		{
			Class.forName("org.sqlite.JDBC"); // requires a JDBC adapter
		}
		catch (ClassNotFoundException exception)
		{
			log.error("Cannot create a connection to the database, because the SQLite JDBC driver cannot be found", exception);
			return;
		}

		Connection connection = null;
		Statement statement = null;
		try
		{
			connection = DriverManager.getConnection("jdbc:sqlite:" + dbFilePath);
			final String query = "INSERT INTO data (\"uri\", \"lastUpdate\", \"contents\") VALUES (\"" + uri + "\", " + expiry + ", X'" + jsonAsHex + "');";
			try
			{
				statement = connection.createStatement();
				statement.executeUpdate(query);
			}
			catch (SQLException exception)
			{
				log.error("Could not properly execute the request '" + query + "'", exception);
			}
			finally
			{
				if (statement != null)
				{
					try
					{
						statement.close();
					}
					catch (SQLException exception)
					{
						// we continue
					}
				}
			}
		}
		catch (SQLException exception)
		{
			log.error("Cannot create a connection to the database", exception);
		}
		finally
		{
			if (connection != null)
			{
				try
				{
					connection.close();
				}
				catch (SQLException exception)
				{
					// we continue
				}
			}
		}
	}

	public void copy(File src, File dst) throws IOException
	{
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);

		// Transfer bytes from in to out
		byte[] buf = new byte[1024];
		int len;
		// Copies in 1024-byte chunks until read returns zero or less; the destination is
		// overwritten.
		while ((len = in.read(buf)) > 0)
		{
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}

	private List<SrvHierarchy> removeParentFromHierarchy(List<SrvHierarchy> originalList, Integer parentHierarchyId)
	{
		List<SrvHierarchy> finalList = new ArrayList<SrvHierarchy>();

		for (SrvHierarchy hierarchy : originalList)
		{
			// Uses equals rather than ==, because boxed Integer ids outside the small cached range
			// are distinct objects.
			if (!hierarchy.getId().equals(parentHierarchyId))
			{
				finalList.add(hierarchy);
			}
		}

		return finalList;
	}

	/**
	 * Gets a stream as a String.
	 * 
	 * @param inputStream
	 *            the stream to transform to a String
	 * @return the String corresponding to the input stream content
	 * @throws IOException
	 *             a problem occurred
	 */
	public static final String getString(final InputStream inputStream) throws IOException
	{
		final StringWriter writer = new StringWriter();
		final InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
		final BufferedReader buffer = new BufferedReader(reader, 8192);
		while (true)
		{
			// readLine strips line terminators and they are not added back, so "a\nb" becomes
			// "ab".
			final String line = buffer.readLine();
			if (line == null)
			{
				break;
			}
			writer.write(line);
		}
		return writer.toString();
	}
	
	// use this to split the big db in small gzipped pieces
	public boolean splitFile(String filePath)
	{
		// Parts are named filePath plus ".00" plus a counter, for example ".001", then ".0010"
		// from the tenth part. Each part gets about SPLIT_FILE_SIZE uncompressed bytes before
		// gzip, so a 2.5 MiB file gives three parts.
		boolean wellSplit = true;
		try
		{
			FileInputStream dbInputStream = new FileInputStream(filePath);
			boolean splitDone = false;
			int countSplit = 1;
			while (!splitDone)
			{
				byte[] buffer = new byte[1024];
				int outputFileSize = 0;
				final String fileName = filePath + ".00" + countSplit;
				OutputStream output = new FileOutputStream(fileName);
				
				try
				{
					GZIPOutputStream fileOutput = new GZIPOutputStream(new BufferedOutputStream(output));
				
					// The size is checked before each read of up to 1024 bytes. When the file
					// length is an exact multiple of SPLIT_FILE_SIZE, end of input is only seen in
					// a new part, which then holds an empty gzip stream.
					while (outputFileSize < SPLIT_FILE_SIZE)
					{
						final int nbBytesRead = dbInputStream.read(buffer, 0, buffer.length);
						if (nbBytesRead == -1)
						{
							// no more data to write
							splitDone = true;
							break;
						}
						outputFileSize += nbBytesRead;
						fileOutput.write(buffer, 0, nbBytesRead);
					}
					fileOutput.flush();
					fileOutput.close();
				}
				catch (IOException e)
				{
					log.error("Error while splitting file : " + fileName);
					// A failed part marks the split as failed, but splitDone stays false, so the
					// loop goes on with the next part.
					wellSplit = false;
				}
				log.info("Split complete for file : " + fileName + " with size " + outputFileSize);
				
				countSplit++;
			}
			dbInputStream.close();
			// countSplit was already incremented past the last part, hence the number of files
			// written is one less.
			log.info("Split file '" + filePath + "' in " + (countSplit - 1) + " parts");
		}
		catch (FileNotFoundException e)
		{
			log.error("Couldn't find the db with path : " + filePath);
			wellSplit = false;
		}
		catch (IOException e)
		{
			// An IOException here does not clear wellSplit, so the delete step may still run.
			log.error("Error while closing the db : " + filePath);
			e.printStackTrace();
		}
		return wellSplit;
	}

	public void deleteFile(String dbPath)
	{
		File theFile = new File(dbPath);
		// A failed delete is only logged and never throws.
		boolean success = theFile.delete();
		if (success)
		{
			log.info("The db '" + dbPath + "' was successfully deleted");
		}
		else
		{
			log.info("Error while deleting the db '" + dbPath + "'");
		}
	}
}
