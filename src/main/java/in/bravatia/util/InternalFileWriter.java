/*
 * Writes Java-serialized objects to a private app file named by the given name plus ".kipo", which
 * matches the reader's naming. Callers open, write, then close, and opening again replaces the
 * earlier content.
 */
package in.bravatia.util;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public class InternalFileWriter {
	private FileOutputStream fileStream;
	private ObjectOutputStream objectStream;
	private boolean open = false;
	private String fileName;
	private Context context;
	
	public InternalFileWriter(String fileName, Context context) throws Exception {
		if (fileName == null || fileName.equals("") )
			throw new Exception("fileName = null");
		this.fileName = fileName;
		this.context = context;
	}
	
	public boolean open() {
		try {
			// Privado en el contexto de la aplicación.
			// Sobreescribe el contenido.
			fileStream = context.getApplicationContext().openFileOutput(fileName + ".kipo", Context.MODE_PRIVATE);
			objectStream = new ObjectOutputStream(fileStream);
			open = true;
			return true;
		} catch (IOException ex) {
			Log.d("InternalFileWriter", ex.getMessage());
			return false;
        }
	}
	
	public void close() {	
		try {
			if (open) {
				// The object stream is closed before the file stream so its buffered bytes reach
				// the file first.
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
	
	/**
	 * Requires a successful open first, because objectStream is only set there. Returns false when
	 * serialization or the write fails.
	 */
	public boolean write(Object object) {
		try {
			objectStream.writeObject(object);
			return true;
        } catch (IOException ex) {
			Log.d("InternalFileWriter", ex.getMessage());
			return false;
        }
	}

}
