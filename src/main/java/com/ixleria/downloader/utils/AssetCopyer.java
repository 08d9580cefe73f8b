package com.ixleria.downloader.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the asset key_.bin into filePath once, skipping the copy if the file is already there.
 * filePath is joined to the name by plain concatenation, so it must end with a separator.
 */
public class AssetCopyer {
	private Context context;
	String filePath;
	public AssetCopyer(Context context, String filePath) {
		this.context = context;
		this.filePath = filePath;
		if (!isExist())
			write();
	}

	private final static String ASSET_FILENAME = "key_.bin";
	private void write() {
        try{
        	InputStream myInput = context.getResources().getAssets().open(ASSET_FILENAME);
        	File file = new File(filePath);
        	if (!file.exists()) {
        		file.mkdirs();
    		}
        	OutputStream myOutput = new FileOutputStream(filePath + ASSET_FILENAME);

        	byte[] buffer = new byte[512];
        	int length;
        	// Copies in 512-byte chunks until read returns -1. An IOException aborts the copy, is
        	// printed, and the partial file is deleted so a later download copies it again.
        	while ((length = myInput.read(buffer))>0){
        		myOutput.write(buffer, 0, length);
        	}

        	myOutput.flush();
        	myOutput.close();
        	myInput.close();
        	System.out.println("success");
        } catch (IOException e) {
			e.printStackTrace();
			new File(filePath + ASSET_FILENAME).delete();
		}
	}


	private boolean isExist() {
		File file = new File(filePath + ASSET_FILENAME);
		return file.exists();
	}
}
