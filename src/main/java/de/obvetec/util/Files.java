package de.obvetec.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Files {
	
	public static void copyFile(File srcFile, File targetFile)
	throws IOException
	{
		// FileOutputStream replaces the content of an existing target.
		FileInputStream in = new FileInputStream(srcFile);
		FileOutputStream out;
		try {
			out = new FileOutputStream(targetFile);
		} catch (IOException e) {
			Streams.close(in);
			throw e;
		}
		Streams.copyAndClose(in, out);
	}
	
	public static void copyFileToDir(File srcFile, File targetDir)
	throws IOException
	{
		File targetFile = new File(targetDir, srcFile.getName());
		copyFile(srcFile, targetFile);
	}

	public static void copyFiles(File srcDir,File targetDir, String... fileNames)
	throws IOException
	{
		// With no names given, every plain file directly in srcDir is copied and subdirectories
		// are skipped. A srcDir that is not a readable directory gives a null listing and a
		// NullPointerException.
		if (fileNames.length == 0) {
			for (File srcFile : srcDir.listFiles()) {
				if (srcFile.isFile()) {
					copyFileToDir(srcFile, targetDir);
				}
			}
		}
		else {
			for (String fileName : fileNames) {
				// Named files are copied without any check, so a missing name raises
				// FileNotFoundException.
				copyFile(new File(srcDir, fileName), new File(targetDir, fileName));
			}
		}
	}

	public static List<File> listFilesRecursive(File dir, FileFilter fileFilter) 
	{
		// The filter also applies to directories, so a directory it rejects is not descended into.
		// Only non-directories end up in the result.
		File[] files = dir.listFiles(fileFilter);
		List<File> result = new ArrayList<File>(files.length);
		for (File file : files) {
			if (file.isDirectory()) {
				result.addAll(listFilesRecursive(file, fileFilter));
			}
			else {
				result.add(file);
			}
		}
		return result;
	}
	
    /**
     * Deletes a file. If the file is a directory the delete is performed 
     * recursively.
     * 
     * @param file
     * @return
     */
    public static boolean fullDelete(File file) {
        boolean delete;
        // A missing file counts as deleted. A plain delete already works for files and empty
        // directories. Only a non-empty directory gets its children deleted first, and the final
        // delete alone decides the result.
        if (!file.exists() || file.delete()) {
            delete = true;
        }
        else {
            delete = false;
            if (file.isDirectory()) {
                File[] fileSubs = file.listFiles();
                for (int i = 0; i < fileSubs.length; ++i) {
                    fullDelete(fileSubs[i]);
                }
                delete = file.delete();
            }
        }
        return delete;
    }

    /**
     * Copies a source file to a target file. If the source file is a directory
     * this will be done recursively.
     * 
     * @param srcFile
     * @param targetFile
     * @throws IOException
     */
    public static void fullCopy(File srcFile, File targetFile)
    throws IOException
    {
        // A missing source copies nothing and raises no error.
        if (srcFile.exists()) {
            // An existing file at the target is deleted first. An existing directory at the target
            // is copied into and merged.
            if (targetFile.isFile() && !targetFile.delete()) {
                throw new IOException("Could not copy source file, because target file already exists and could not be deleted " + targetFile);
            }
            if (srcFile.isDirectory()) {
                if (!targetFile.exists() && !targetFile.mkdirs()) {
                    throw new IOException("Could not create target directory "+targetFile+" to copy source directory.");
                }
                File[] srcFiles = srcFile.listFiles();
                for (File fileSub:srcFiles) {
                    File targetFileSub = new File(targetFile, fileSub.getName());
                    fullCopy(fileSub, targetFileSub);
                }
            }
            else {
                copyFile(srcFile, targetFile);
            }
        }
    }

    /**
     * Builds a file object from a path, which is relative (starts with '../') against a file. 
     * 
     * If the parent is not a directory, the parent file will be used.
     * 
     * @param parentDir - the directory to start from
     * @param relativePath - relative file path
     * @return file with absolute path
     */
    public static File getAbsoluteFileWithRelativePath(File parentDir, String relativePath) {
       // Only an existing file is swapped for its parent. A path that does not exist is used as a
       // directory.
       if (parentDir.isFile()) {
           parentDir = parentDir.getParentFile();
       }
       if (relativePath.startsWith("../")) {
           // Every "../" in the path is counted, not only the leading ones, and count*3 characters
           // are cut from the front. The result therefore matches only when all of them lead the
           // path. Example: parent /a/b/c with "../../x" counts 2, climbs to /a and resolves x,
           // giving /a/x.
           int count = 0;
           int index = 0;
           do {
               index = relativePath.indexOf("../", index);
               if (index != -1) {
                   ++count;
                  // Stops the search once a match reaches the end of the string.
                  if(index + 3 <relativePath.length()) {
                      index += 3;
                  }
                  else {
                      index = -1;
                  }
               }
           } while(index != -1);
           if (count > 0) {
               for (int i=count-1;i>=0; --i) {
                   parentDir = parentDir.getParentFile();
               }
               relativePath = relativePath.substring(count * 3);
           }
       }
       return new File(parentDir, relativePath);
    }
}
