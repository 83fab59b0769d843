/*
 * Checks whether a license string carries a valid signature, and uses that check to limit
 * unlicensed use to 50 persons and to build a title text. The string is signed content, then '#',
 * then a code checked with license3j's SimpleLicense. The signed content is read as a type letter,
 * a version number and a name, e.g. "P3#Name#code".
 */
package de.soldetia.code.stammbaum.license;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.ui.StammbaumFrame;

import java.security.NoSuchAlgorithmException;

import javax.swing.JOptionPane;

import javax0.license3j.SimpleLicense;

public class License
{
	public static boolean isValid(String license)
	{
		// An empty or missing license counts as acceptable here, unlike hasLicense, which treats
		// it as unlicensed.
		if (license == null || license.length() == 0)
			return true;
		
		return hasLicense(license);
	}

	public static boolean hasLicense(String license)
	{
		if ((license == null) || (license.length() == 0))
			return false;
		
		// Split at the last '#', so "P3#Name#code" gives the signed value "P3#Name" and the code
		// "code".
		int delimiter = license.lastIndexOf('#');
		if (delimiter < 0)
			return false;
		
		String forValue = license.substring(0, delimiter);
		String code = license.substring(delimiter + 1);

		String secret = "LICENSE_SECRET_PLACEHOLDER";
		// shift each character by seven times its position to derive the actual secret
		char ch;
		for (int i = 0; i < secret.length(); i++)
		{
			ch = secret.charAt(i);
			int shifted = (int)ch;
			shifted += i * 7;
			ch = (char)shifted;
			
			// Only position i is replaced, so each later character is still read unshifted; the
			// character at index 2 is raised by 14.
			secret = secret.substring(0, i) + ch + secret.substring(i + 1, secret.length());
		}

		try
		{
			SimpleLicense lic = SimpleLicense.withSecret(secret).forValue(forValue);
			if (!lic.isOK(code))
				return false;
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
			// If the library reports NoSuchAlgorithmException, the license counts as invalid
			// instead of failing the caller.
			return false;
		}
		
		return true;
	}
	
	public static boolean hasLicense()
	{
		// Up to exactly 50 persons pass without a license; the 51st triggers the dialog.
		if (!License.hasLicense(App.config.getLicense()) && App.persons.getSize() > 50)
		{
			JOptionPane.showMessageDialog(StammbaumFrame.getInstance(), "Bitte besorgen Sie sich eine gültige Lizenz, um mehr als 50 Personen bearbeiten zu können.", "Fehlende Lizenz", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}
	
	private static char getType()
	{
		String license = App.config.getLicense();
		if (!License.hasLicense(license))
			return 0;
		
		return license.charAt(0);
	}
	
	private static int getVersion()
	{
		String license = App.config.getLicense();
		if (!License.hasLicense(license))
			return -1;
		
		int typeIndex = license.indexOf('#');
		// Digits between the type letter and the first '#': "P3#Name" gives 3.
		String versionStr = license.substring(1, typeIndex);

		int version = Integer.parseInt(versionStr);
		return version;
	}
	
	private static String getName()
	{
		String license = App.config.getLicense();
		if (!License.hasLicense(license))
			return null;
		
		int typeIndex = license.indexOf('#');
		// The name ends at the second '#', so the signed value needs both separators.
		int nameIndex = license.indexOf('#', typeIndex + 1);
		
		String name = license.substring(typeIndex + 1, nameIndex);
		return name;
	}
	
	public static String getTitle()
	{
		if (License.hasLicense(App.config.getLicense()))
			return "Lizenziert für " + getName();
		return "Evaluierungslizenz";
	}
}
