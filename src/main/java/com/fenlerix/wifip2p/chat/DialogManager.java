/*
 * Stores a list of chat rows in a file with Java serialization and reads it back. save writes the
 * whole ArrayList as one object and returns true only when that write completes. load returns the
 * stored list, or a new empty list on any failure. Exceptions stay inside both methods.
 */
package com.fenlerix.wifip2p.chat;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

class DialogManager {
	public static boolean save( String fileName, ArrayList<MessageRow> msgList ) {
		ObjectOutputStream oos = null;
		boolean ok = false;
		try {
			FileOutputStream fos = new FileOutputStream( fileName );
			oos = new ObjectOutputStream( fos );
			// If any element cannot be serialized, the exception is caught and save returns false.
			oos.writeObject( msgList );
			ok = true;
		} catch( Exception e ) {
		} finally {
			// Closing flushes the stream; an error here is ignored and does not change the
			// returned value.
			try { oos.close(); } catch(Exception e1) {}
		}
		return ok;
	}

	@SuppressWarnings( "unchecked" )
	public static ArrayList<MessageRow> load( String fileName ) {
		ArrayList<MessageRow> msgList;
		ObjectInputStream ois = null;
		FileInputStream fis = null;
		try {
	    	fis = new FileInputStream( fileName );
	    	ois = new ObjectInputStream( fis );
	    	// The cast checks only that the object is an ArrayList, not its element types; any
	    	// other stored object throws and ends in the empty list.
	    	msgList = (ArrayList<MessageRow>)ois.readObject();
		} catch( Exception e ) {
			// A missing file, unreadable data or a wrong type all give an empty list, never null.
			msgList = new ArrayList<MessageRow>();
		} finally {
			try { ois.close(); } catch(Exception e1) {}
			// an empty or broken file leaves ois null: its file stream is closed here
			try { fis.close(); } catch(Exception e1) {}
		}
		return msgList;		
	}
}
