/*
 * Names four value kinds and pairs each with a SQL type name (bit, nvarchar, decimal or int),
 * returned by getValue.
 */
package lu.dralera.bo.enums;

public enum ComparioPropertiesDatatypes
{
	BOOLEAN_TYPE("bit"),
	STRING_TYPE("nvarchar"),
	DECIMAL_TYPE("decimal"),
	INT_TYPE("int");
	
	private final String value;

	private ComparioPropertiesDatatypes(String value)
	{
		this.value = value;
	}
	
	public String getValue()
	{
		return this .value;
	}
}
