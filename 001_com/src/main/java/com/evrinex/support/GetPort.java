/*
 * Command-line tool that registers itself as the main class and then prints, on one line, the
 * ports that PortCache.getData returns for a null argument; it prints nothing when there are none.
 */
package com.evrinex.support;

import com.evrinex.greenbox.misc.PortCache;
import com.evrinex.util.Globals;

public class GetPort
{
	public static void main(String[] args)
	{
		Globals.setMainClass(GetPort.class);
		getPorts();
	}

	private static void getPorts()
	{
		int[] ports = PortCache.getData(null);
		if (ports != null && ports.length > 0)
		{
			// Each port is followed by a space, so {8080, 8081} prints "8080 8081 " and then a
			// newline.
			for (int i=0; i < ports.length; i++)
				System.out.print(ports[i] + " ");
			System.out.println("");
		}
	}

	private GetPort()
	{
	    
	}
}
