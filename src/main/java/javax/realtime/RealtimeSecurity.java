package javax.realtime;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

public class RealtimeSecurity
{
    boolean ret = true;
    public void checkAccessPhysical() 
	throws SecurityException
    {
	// Physical access is allowed only if /dev/mem can be opened. Any failure becomes a
	// SecurityException.
	try { new FileInputStream("/dev/mem").close(); }
 	catch(Exception e)
	{
	    throw new SecurityException();
	}
    }

    public void checkAccessPhysicalRange(long base, long size) 
	throws SecurityException
    {
	//read the meminfo file and get the top of memory; a file that cannot be read allows no range
		String s;
		try (BufferedReader in = new BufferedReader(new FileReader("/proc/meminfo")))
		 {
			in.readLine(); //first line read and garbage
			s = in.readLine(); //second line, where we need to get the info on Mem
		 }catch(FileNotFoundException fnf)
		 {
			throw new SecurityException();
		 }catch(IOException ie)
		 {
			throw new SecurityException();
		 }
		// The line is expected to read "Name: value [unit]". Missing tokens throw
		// NoSuchElementException, and a non-numeric value throws NumberFormatException.
		StringTokenizer st = new StringTokenizer(s);
		st.nextToken();//get rid of Mem: 
		
		String mem = st.nextToken();
		// A count in kilobytes ("MemFree: 24053800 kB") is turned into bytes, as base and size are in bytes.
		long memSize = Long.parseLong(mem) * (st.hasMoreTokens() && st.nextToken().equals("kB") ? 1024 : 1);
		// The whole range base..base+size must lie within the reported memory size.
		if(memSize < base)
			throw new SecurityException();

		if(memSize < (base + size))
			throw new SecurityException();
    }

	public void checkSetFilter() 
		throws SecurityException
	 {
		// Fails at once when ret is false. Otherwise it requires the same /dev/mem access.
		if(ret == false)
			throw new SecurityException();
		checkAccessPhysical();
	 }

	void checkSetFactory() 
		throws SecurityException
	 {
		if(ret == false)
			throw new SecurityException();
		checkAccessPhysical();
	 }
	
	public void checkSetScheduler() 
		throws SecurityException
	 {
		if(ret == false)
			throw new SecurityException();
		checkAccessPhysical();
	 }
}
