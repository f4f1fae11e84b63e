/*
 * Supplies list or grid cells for a list of hierarchy entries, each cell showing the entry's icon
 * and its label in upper case. The list given to the constructor is held as is and read directly,
 * so count, items and ids always follow that list. The icon is requested through a shared bitmap
 * downloader instance, together with a default drawable, the target size, the activity's handler
 * and the application's cache instructions.
 */
package lu.dralera.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvovel.droid4me.app.SmartActivity;
import com.talvovel.droid4me.download.BitmapDownloader;

import dalvalix.dralera.mobile.service.contractv3.model.SrvHierarchy;

import java.util.List;
import java.util.Locale;

import lu.dralera.Constants;
import lu.dralera.DraleraApplication;
import lu.dralera.R;

public class HomeHierarchyAdapter extends BaseAdapter
{

	private SmartActivity<?> mActivity;

	private List<SrvHierarchy> rootHierarchyList;

	public HomeHierarchyAdapter(SmartActivity<?> activity, List<SrvHierarchy> hierarchies)
	{
		mActivity = activity;
		this.rootHierarchyList = hierarchies;
	}

	@Override
	public int getCount()
	{
		return rootHierarchyList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return rootHierarchyList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The id is narrowed to int through intValue before being widened back to the long the
		// adapter returns.
		return rootHierarchyList.get(position).getId().intValue();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		SrvHierarchy currentItem = rootHierarchyList.get(position);

		View myView = convertView;

		// A recycled view is reused as is; a new one is inflated only when none is offered, and
		// with no parent, so its layout params are set at the end of this method.
		if (convertView == null)
		{
			myView = mActivity.getLayoutInflater().inflate(R.layout.home_catalog_item, null);
		}

		// Set a specific size to the item
		ImageView iv = (ImageView) myView.findViewById(R.id.grid_item_image);
		// The size read from dimension resources sizes the image view, is passed as the download
		// target size and sets the cell width below.
		int imageWidth = iv.getResources().getDimensionPixelSize(R.dimen.coverFlowRootHierarchyWidth);
		int imageHeight = iv.getResources().getDimensionPixelSize(R.dimen.coverFlowRootHierarchyHeight);
		iv.setLayoutParams(new LinearLayout.LayoutParams(imageWidth, imageHeight));
		// Set image
		BitmapDownloader.getInstance(Constants.BMP_DL_INSTANCE_HIERARCHY).get(iv, currentItem.getIconUrl(),
				new DraleraApplication.HierarchyImageSpecs(R.drawable.bg_defaultproduct, imageWidth, imageHeight),
				mActivity.getHandler(), DraleraApplication.CACHE_IMAGE_INSTRUCTIONS);

		TextView tv = (TextView) myView.findViewById(R.id.grid_item_text);
		// Upper-casing uses the device's default locale, so the shown text can differ between
		// locales.
		tv.setText(currentItem.getLabel().toUpperCase(Locale.getDefault()));
		// The cell is exactly as wide as its image, and its height wraps the image plus label.
		myView.setLayoutParams(new AbsListView.LayoutParams(imageWidth, AbsListView.LayoutParams.WRAP_CONTENT));
		return myView;
	}

}
