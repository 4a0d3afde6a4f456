package abbi.io.abbisdk;

/**
* SDK version constant.
*
*/
public class SdkVersion 
{
	/**
	 * Public and not final, so any code can reassign it.
	 */
	public  static String version = "1.0.56";
}
