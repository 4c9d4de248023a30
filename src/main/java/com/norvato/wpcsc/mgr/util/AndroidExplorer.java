package com.norvato.wpcsc.mgr.util;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.norvato.mpki.mgr.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks a file to import (action "in") or a folder to export into (no action) on external
 * storage. The result keeps the action and carries the path in "FN"; Back returns no "FN", and
 * storage that is not mounted returns RESULT_CANCELED with "ST" = 1.
 */
public class AndroidExplorer extends ListActivity implements AdapterView.OnItemLongClickListener {
	private boolean isImport;
	private File current;
	private final List<File> files = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isImport = "in".equals(getIntent().getAction());
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			setResult(RESULT_CANCELED, result().putExtra("ST", 1));
			finish();
			return;
		}
		setContentView(R.layout.file);
		getListView().setOnItemLongClickListener(this);
		Toast.makeText(this, isImport ? R.string.MSG_FILEMGR_CLICK : R.string.MSG_FILEMGR_LONGPRESS,
				Toast.LENGTH_LONG).show();
		browse(Environment.getExternalStorageDirectory());
	}

	private Intent result() {
		return new Intent(getIntent().getAction());
	}

	private void browse(File dir) {
		current = dir;
		((TextView) findViewById(R.id.path)).setText(dir.getAbsolutePath());
		files.clear();
		File[] list = dir.listFiles();
		if (list != null) {
			Arrays.sort(list);
			files.addAll(Arrays.asList(list));
		}
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		rows.add(row(R.drawable.icon48x48_1, ".."));
		for (File f : files)
			rows.add(row(f.isDirectory() ? R.drawable.icon48x48_1 : R.drawable.icon48x48_2, f.getName()));
		setListAdapter(new SimpleAdapter(this, rows, R.layout.list_item_icon_text, new String[] {
				"icon", "name" }, new int[] { R.id.iconFileMgrView, R.id.textFileMgrView }));
	}

	private static Map<String, Object> row(int icon, String name) {
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("icon", icon);
		row.put("name", name);
		return row;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (position == 0) {
			if (current.getParentFile() != null)
				browse(current.getParentFile());
			return;
		}
		File f = files.get(position - 1);
		if (f.isDirectory())
			browse(f);
		else if (isImport) {
			if (f.canRead())
				pick(f);
			else
				new AlertDialog.Builder(this).setTitle(R.string.TTL_FILE_CANNOT_READ)
						.setPositiveButton(R.string.OK, null).show();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (isImport || position == 0 || !files.get(position - 1).isDirectory())
			return false;
		pick(files.get(position - 1));
		return true;
	}

	private void pick(File f) {
		setResult(RESULT_OK, result().putExtra("FN", f.getAbsolutePath()));
		finish();
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_OK, result());
		finish();
	}
}
