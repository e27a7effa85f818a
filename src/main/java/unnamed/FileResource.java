/*
 * Resource container backed by class-path files under one directory. load reads the header file
 * "s" there for the entry count, width, height and a StringTable, then sizes the inherited slot
 * cache to that count. Entry i is the file named by its decimal index, so openResource(3) on
 * directory "gfx" opens "/gfx/3". getResourceSize finds an entry's length by reading that file to
 * its end.
 */
package unnamed;

import java.io.InputStream;

public final class FileResource extends ResourceCache
{
	   public StringTable table;
	   public String resourceName;
	   public int width;
	   public int height;
	   public int count;

	   private FileResource() 
	   {
	   }

	   public final int getWidth() 
	   {
	      return this.width;
	   }

	   public final int getHeight() 
	   {
	      return this.height;
	   }

	   public final StringTable getTable() 
	   {
	      return this.table;
	   }

	   public final int getResourceSize(int resIndex) 
	   {
	      try {
	         // Valid ids run from 0 to count - 1, as set by readHeader.
	         if (resIndex >= this.count || resIndex < 0) 
	         {
	            throw new Exception("Invalid Resid");
	         }

	         InputStream in;
	         if ((in = "".getClass()
	            .getResourceAsStream(
	               "/" + this.resourceName + "/" + String.valueOf(resIndex)
	            )) == null) 
	         {
	            throw new Exception("oh, shit");
	         }

	         int length = 0;
	         // The length is found by reading every byte, so the cost grows with the entry's size.
	         while (in.read() > -1) 
	         {
	            length++;
	         }

	         in.close();
	         return length;
	      } 
	      catch (Exception e) 
	      {
	         // On any failure the size is unknown, as in ResourceCache.
	         return -1;
	      }
	   }

	   /**
	    * The returned stream is left open; the caller must close it.
	    */
	   public final InputStream openResource(int resIndex) throws Exception 
	   {
	      try {
	         if (resIndex >= this.count || resIndex < 0) 
	         {
	            throw new Exception("Invalid Resid");
	         }

	         InputStream in;
	         if ((in = "".getClass()
	            .getResourceAsStream(
	               "/" + this.resourceName + "/" + String.valueOf(resIndex)
	            )) == null) 
	         {
	            throw new Exception("oh, shit");
	         }

	         return in;
	      } 
	      catch (Exception e) 
	      {
	         // A bad id or a missing resource is reported to the caller.
	         throw e;
	      }
	   }

	   /**
	    * Returns null when the header file is absent or cannot be parsed, since every exception is
	    * caught.
	    */
	   public static FileResource load(String dirName) 
	   {
	      try {
	         FileResource container = new FileResource();
	         container.resourceName = dirName;
	         InputStream stream = "".getClass().getResourceAsStream("/" + dirName + "/" + "s");
	         container.readHeader(stream);
	         return container;
	      } 
	      catch (Exception e) 
	      {
	         // A missing or broken header gives no container.
	         return null;
	      }
	   }

	   private void readHeader(InputStream in) throws Exception 
	   {
	      this.count = readPackedInt(in);
	      this.width = readPackedInt(in);
	      this.height = readPackedInt(in);
	      this.slots = new Object[this.count];
	      this.table = StringTable.read(in);
	      in.close();
	   }	
	
}
