/*
 * Offers one button that runs a database import on a background task, writes into two working
 * folders on external storage and reports success or failure with a toast. Each click builds a new
 * task. The task shows a cancelable progress dialog, runs Import.main with an importfillsplit
 * command and the two folder paths, then dismisses the dialog and picks the toast from isOk.
 */
package lu.dralera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.ws.WebServiceClient;

import java.io.File;
import java.io.IOException;

import lu.dralera.script.Import;
import lu.dralera.ws.DraleraServices;

public class GenerateDatabaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_generate_dabatabse);
		Button btGenerate = (Button) findViewById(R.id.bt_generate);
		btGenerate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An AsyncTask instance can be executed only once, so every click creates a fresh
				// task.
				GenerateAsyncTask asyncTask = new GenerateAsyncTask(GenerateDatabaseActivity.this, "Please Wait", "Database generation in progress");
				asyncTask.execute();	
			}
		});
	}
	
	private class GenerateAsyncTask extends AsyncTask<String, Void, Void> {
		
		/**
		 * Set to true only when Import.main returns without throwing one of the caught exceptions;
		 * onPostExecute reads it to choose the success or error toast.
		 */
		private boolean isOk;
		
		private ProgressDialog progressDialog;

		private boolean needProgDialog = true;

		private Activity theActivity;

		private String progressMessage;

		private String progressTitle;

		private boolean isStillShowing;

		public GenerateAsyncTask(Activity activity, String progTitle, String progMessage) {
			this.theActivity = activity;
			this.progressMessage = progMessage;
			this.progressTitle = progTitle;
			this.isStillShowing = true;
		}

		@Override
		protected Void doInBackground(String... params) {
			if(isStillShowing){
				isOk = false;
				File outputFile = new File(Environment.getExternalStorageDirectory(), "delhaizegeneration");
				File tmp = new File(outputFile, "tmp");
				File files = new File(outputFile, "final");
				// mkdirs returns false when the folders already exist; the result is not checked,
				// so existing folders are reused.
				tmp.mkdirs();
				files.mkdirs();
				
				// Arguments in order: the command name, the temporary folder path and the final
				// folder path.
				String[] args = {"importfillsplit", tmp.getPath(), files.getPath()};
				
				try {
					Import.main(args);
					isOk = true;
				} catch (Values.CacheException e) {
					e.printStackTrace();
				} catch (WebServiceClient.CallException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (DraleraServices.ParsingException e) {
					e.printStackTrace();
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (needProgDialog && isStillShowing) {
				if (progressDialog == null || !progressDialog.isShowing()) {
					progressDialog = ProgressDialog.show(theActivity, progressTitle, progressMessage);
					progressDialog.setCancelable(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

						public void onCancel(DialogInterface dialog) {
							// cancel(true) interrupts the worker thread, and a cancelled task gets
							// no onPostExecute, so no toast appears.
							GenerateAsyncTask.this.cancel(true);

						}
					});
				}
			}
		}
		
		@Override
		protected void onPostExecute(Void res) {
			super.onPostExecute(res);
			if (isStillShowing) {
				if (needProgDialog && progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				if (isOk) {
					Toast.makeText(GenerateDatabaseActivity.this, "Import successful", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(GenerateDatabaseActivity.this, "Error import", Toast.LENGTH_SHORT).show();
				}
			}
		}
		
	}

}
