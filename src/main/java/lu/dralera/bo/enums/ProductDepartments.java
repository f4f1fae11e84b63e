/*
 * Maps numeric department ids to Android string resources for their labels. NO_DEPARTMENT (id 0)
 * is the fallback for any lookup that matches nothing.
 */
package lu.dralera.bo.enums;

import lu.dralera.R;

public enum ProductDepartments
{
	NO_DEPARTMENT(0, R.string.Product_Department_0),
	EPICERIE(1, R.string.Product_Department_1),
	FRUITS_ET_LEGUMES(2, R.string.Product_Department_2),
	CREMERIE(3, R.string.Product_Department_3),
	BOUCHERIE(4, R.string.Product_Department_4),
	TEXTILE_PARFUMERIE_NONFOOD(5, R.string.Product_Department_5),
	POISSON_SAUCISSERIE_TRAITEUR(6, R.string.Product_Department_6),
	TRAITEUR(7, R.string.Product_Department_7),
	BOULANGERIE(8, R.string.Product_Department_8),
	ALCOOL(9, R.string.Product_Department_9),
	PLATS_PREPARE(10, R.string.Product_Department_10),
	DROGUERIE(11, R.string.Product_Department_11), 
	BOISSONS(12, R.string.Product_Department_12);

	private final Integer idDepartment;
	private final int idResourceDepartment;
	
	private ProductDepartments(Integer idDepartment, int idResource) 
	{
		this.idDepartment = idDepartment;
		this.idResourceDepartment = idResource;
	}
	
	public int getResourceId()
	{
		return this.idResourceDepartment;
	}
	
	public Integer getDepartmentId()
	{
		return this.idDepartment;
	}
	
	/**
	 * Scans values() in order and compares with Integer.equals. So 7 returns TRAITEUR, while an
	 * unknown id such as 99, or a null argument, matches nothing and yields NO_DEPARTMENT.
	 */
	public static ProductDepartments getDepartmentById(Integer departmentId)
	{
		for (ProductDepartments prodDepartment : values())
		{
			if (prodDepartment.getDepartmentId().equals(departmentId))
			{
				return prodDepartment;
			}
		}
		return NO_DEPARTMENT;
	}
	
	/**
	 * Null or empty text becomes id 0 and so NO_DEPARTMENT. Other text is parsed with new Integer,
	 * which throws NumberFormatException for input like "abc" or " 7".
	 */
	public static ProductDepartments getDepartmentById(String departmentId)
	{
		Integer depId = 0;
		if (departmentId != null && departmentId.length() > 0)
		{
			depId = new Integer(departmentId);
		}
		return getDepartmentById(depId);
	}
}
