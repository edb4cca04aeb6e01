/*
 * Reads back Java-serialized objects from a private app file, named by the given name plus
 * ".kipo". Callers open it, call read as often as needed, then close it. The open flag makes read
 * return null and close do nothing until open succeeds.
 */
package in.bravatia.util;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

public class InternalFileReader {
	private FileInputStream fileStream;
	private ObjectInputStream objectStream;
	private boolean open = false;
	private String fileName;
	private Context context;
	
	public InternalFileReader(String fileName, Context context) throws Exception {
		if (fileName == null || fileName.equals("") )
			throw new Exception("fileName = null");
		
		this.fileName = fileName;
		this.context = context;
	}
	
	public boolean open() {
		try {
			fileStream = context.openFileInput(fileName + ".kipo");
			objectStream = new ObjectInputStream(fileStream);
			open = true;
			return true;
		} catch (IOException ex) {
			Log.d("InternalFileWriter", ex.getMessage());
			try {
				// If the file opened but the object stream failed, for example on an empty file,
				// the file stream is closed here so it does not stay open.
				if (fileStream != null) fileStream.close();
			} catch (IOException e) {
			}
			return false;
        }
	}
	
	public void close() {
		try {
			if (open) {
				objectStream.close();
				fileStream.close();
            }
        } catch (IOException ex) {
			Log.d("InternalFileWriter", ex.getMessage());
        }
		open = false;
	}
	
	
	public boolean isOpen() {
		return open;
	}
	
	public Object read() {
		Object obj = null;
		
		try {
			if (open) {
				// Returns null at the end of the stream, since EOFException is an IOException, and
				// on any other read or class failure.
				obj = objectStream.readObject();
            }
        } catch (IOException ex) {
			ex.printStackTrace();
        } catch (ClassNotFoundException ex) {
			Log.d("InternalFileWriter", ex.getMessage());
		}
		
		return obj;
	}
	
}
