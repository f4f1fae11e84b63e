/*
 * Lists five countries, each with a numeric id, an Android string resource for its localized
 * label, an international dialling prefix and an English name. The ids are set explicitly and do
 * not follow declaration order; NETHERLANDS is 1 but is declared last. Code should therefore use
 * getId rather than ordinal().
 */
package lu.dralera.bo.enums;

import lu.dralera.R;

public enum Countries
{
	BELGIUM (2, R.string.Countries_Belgium, "+32", "Belgium"),
	LUXEMBURG (4, R.string.Countries_Luxemburg, "+352", "Luxembourg"),
	GERMANY (5, R.string.Countries_Germany, "+49","Germany"),
	FRANCE (3, R.string.Countries_France, "+33", "France"),
	NETHERLANDS (1, R.string.Countries_Netherlands, "+31", "Netherlands");
	
	private int id;
	private int idResLabel;
	private String extension;
	private String countryName;
	
	private Countries(int id, int idResLabel, String extension, String countryName)
	{
		this.id = id;
		this.idResLabel = idResLabel;
		this.extension = extension;
		this.countryName = countryName;
	}
	
	public int getId()
	{
		return this.id;
	}
	
	public int getIdResLabel()
	{
		return this.idResLabel;
	}
	
	public String getExtension()
	{
		return this.extension;
	}

	public String getCountryName()
	{
		return this.countryName;
	}
}
