/*
 * Walks two directory trees into maps from a path key to the .java file. For each key found in
 * both maps, it copies the second tree's file over the first tree's file.
 */
package de.eq3.eshlight.runtime;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class UpdateSource {
	
	public HashMap<String,File> eshLightFiles = new HashMap<String,File>();
	public HashMap<String,File> eshFiles = new HashMap<String,File>();

	public static void main(String[] args) {
		UpdateSource updateSource = new UpdateSource();
		updateSource.updateEshLight();
	
	}

	private void updateEshLight(){
		
		File eshLightSource = new File( "C:/Example/Projects/Source/git/JavaSource/de.eq3.eshlight.runtime/src");
		buildFileMap( eshLightSource , eshLightFiles );
		
		File eshSource = new File( "C:/openhab/openhab2-master/git/smarthome");
		buildFileMap( eshSource , eshFiles );
		
		for( String filename: eshLightFiles.keySet() ){
			if(  eshFiles.containsKey(filename)){
				System.out.println("Copy from " + eshFiles.get(filename) + " to " + eshLightFiles.get(filename) );
				try {
					// Guava Files.copy(from, to) overwrites the target; a failure on one file is
					// printed and the loop goes on.
					Files.copy( eshFiles.get(filename), eshLightFiles.get(filename));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	private void buildFileMap( File sourceDirectory , HashMap map ){
		
		File[] files = sourceDirectory.listFiles();
		// listFiles gives null for a path that is not a readable directory, so that subtree is
		// skipped.
		if( files == null ){
			System.out.println("Can't read " + sourceDirectory );
			return;
		}
		for( File f : files ){
			if( f.isDirectory() ){
				buildFileMap( f, map);
			} else {
				// The key starts at the first "java\" in the absolute path, so
				// ...\main\java\a\B.java gets key java\a\B.java; with two files under one key, the
				// last one put wins.
				if( f.getName().endsWith(".java") && f.getAbsolutePath().contains("java\\") ){
					String classIndicator = f.getAbsolutePath().substring( f.getAbsolutePath().indexOf("java\\" ) );
					System.out.println("add to map" + classIndicator );
					map.put( classIndicator, f);
				}
			}
		}
	}
	
	
	
}
