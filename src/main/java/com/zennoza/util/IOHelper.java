/*
 * Static file helpers for Java serialization, whole-file reads and writes, reading a first line,
 * and recursive deletion. They differ in how they handle failure: readSerializableNoException and
 * readFirstLine return null, readAsByteArray rethrows unchecked, and the rest pass checked
 * exceptions to the caller.
 */
package com.zennoza.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;

public class IOHelper {
	
	public static Object readSerializable(File file)throws Exception{
		ObjectInputStream in=new ObjectInputStream(new FileInputStream(file));
		try{
			return in.readObject();
		}finally{
			in.close();
		}
	}
	
	/**
	 * Any failure, such as a missing file, a damaged stream or an unknown class, yields null.
	 * Callers cannot tell that apart from a file that holds a serialized null.
	 */
	public static Object readSerializableNoException(File file){
		try{
			return readSerializable(file);
		}catch(Exception e){
			return null;
		}
	}
	
	public static void writeSerializable(File file,Object object)throws IOException{
		writeFile(file, convertObjectToBytes(object));
	}
	
	public static byte[] convertObjectToBytes(Object object)throws IOException{
		ByteArrayOutputStream bytes=new ByteArrayOutputStream();
		// Closed before toByteArray so that bytes ObjectOutputStream still buffers are flushed
		// into the array.
		ObjectOutputStream out=new ObjectOutputStream(bytes);
		out.writeObject(object);
		out.close();
		return bytes.toByteArray();
	}
	
	/**
	 * Creates or truncates the file, but the parent folder must already exist.
	 */
	public static void writeFile(File file,byte[] data)throws IOException{
		FileOutputStream out=new FileOutputStream(file);
		try{
			out.write(data);
		}finally{
			out.close();
		}
	}
	
	public static byte[] readAsByteArray(File file){
		try{
			return Files.readAllBytes(file.toPath());
		}catch(IOException e){
			throw new UncheckedIOException(e);
		}
	}
	
	/**
	 * 读取首行，失败时返回null
	 */
	public static String readFirstLine(File file){
		try{
			// Decodes as UTF-8 whatever the platform default is. An empty file gives null from
			// readLine, the same as a missing file through the catch.
			BufferedReader reader=new BufferedReader(new InputStreamReader(new FileInputStream(file),"UTF-8"));
			try{
				return reader.readLine();
			}finally{
				reader.close();
			}
		}catch(IOException e){
			return null;
		}
	}
	
	/**
	 * 删除文件或整个目录，返回删除的文件数
	 */
	public static int deleteFile(File file){
		// Counts only entries that are not directories, because listFiles returns null for a plain
		// file and so a folder's own deletion adds nothing. Example: a folder with a.txt and
		// sub/b.txt returns 2 when every delete succeeds. A file that will not delete is not
		// counted, and its folder then stays, with no exception. A missing path returns 0.
		int count=0;
		File[] children=file.listFiles();
		if(children!=null){
			for(File child:children){
				count+=deleteFile(child);
			}
		}
		if(file.delete()&&children==null)
			count++;
		return count;
	}
}
