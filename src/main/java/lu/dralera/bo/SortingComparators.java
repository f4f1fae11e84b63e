package lu.dralera.bo;

import java.util.Comparator;

import lu.dralera.bo.enums.ComparioProperties;

public class SortingComparators {
    /**
     * Predefined comparator for ComparioProduct sorting
     * It compares by initial "sorting index" (@see ComparioProduct)
     */
    @SuppressWarnings("Convert2Diamond")
    public static Comparator<ComparioProduct> SORTING_DEFAULT = new Comparator<ComparioProduct>() {
        @Override
        public int compare(ComparioProduct lhs, ComparioProduct rhs) {
            //Compare by initial row number
            return lhs.getInitialIndex().compareTo(rhs.getInitialIndex());
        }
    };

    /**
     * Predefined comparator for ComparioProduct sorting
     * It compares by product name.
     */
    @SuppressWarnings("Convert2Diamond")
    public static Comparator<ComparioProduct> SORTING_NAME = new Comparator<ComparioProduct>() {
        @Override
        public int compare(ComparioProduct lhs, ComparioProduct rhs) {
            return compareByName(lhs, rhs);
        }
    };

    /**
     * Uses the unit price, or the DAG price when no unit price is set. Returns null when neither
     * is set.
     */
    public static Double getRightPriceFromProduct(ComparioProduct product)
    {
        Double unitPriceU = product.getProperty(ComparioProperties.OFFR_UNIT_PRICE, Double.class);
        Double unitPriceDag = product.getProperty(ComparioProperties.OFFR_DAG_PRICE, Double.class);

        if (unitPriceU == null && unitPriceDag != null)
            unitPriceU = unitPriceDag;

        return unitPriceU;
    }

    /**
     * Predefined comparator for ComparioProduct sorting
     * It compares by brand alphabetical order, Dralera brand first.
     * In case of same brands, products will be compared by name
     */
    @SuppressWarnings("Convert2Diamond")
    public static Comparator<ComparioProduct> SORTING_BRAND = new Comparator<ComparioProduct>() {
        @Override
        public int compare(ComparioProduct lhs, ComparioProduct rhs) {
            return compareByBrand(lhs, rhs);
        }
    };

    /**
     * Predefined comparator for ComparioProduct sorting
     * It compares by unit price, falling back to the DAG price when no unit price is set; a product with neither comes last
     */
    @SuppressWarnings("Convert2Diamond")
    public static Comparator<ComparioProduct> SORTING_PRICE = new Comparator<ComparioProduct>() {
        @Override
        public int compare(ComparioProduct lhs, ComparioProduct rhs) {
            Double unitPriceU1 = getRightPriceFromProduct(lhs);
            Double unitPriceU2 = getRightPriceFromProduct(rhs);

            // A product with neither price comes last.
            if (unitPriceU1 == null || unitPriceU2 == null)
                return unitPriceU1 == unitPriceU2 ? 0 : (unitPriceU1 == null ? 1 : -1);
            return (unitPriceU1.compareTo(unitPriceU2));
        }
    };

    /**
     * Compares by brand. Dralera brand is in the head of the list
     */
    public static int compareByBrand(ComparioProduct lhs, ComparioProduct rhs) {
        String brand1 = lhs.getProperty(ComparioProperties.BRAND);
        String brand2 = rhs.getProperty(ComparioProperties.BRAND);

        // After the equality check, a Dralera brand on either side moves that product to the
        // front.
        String enseigne = "Dralera";

        //Compare by brand in alphabetical order.
        //Put Dralera brand in head of list.
        int result = brand1.compareTo(brand2);
        if (result == 0) result = compareByName(lhs, rhs);
        else if (brand1.equals(enseigne)) result = -1;
        else if (brand2.equals(enseigne)) result = 1;

        return result;
    }

    /**
     * Compares products by name
     */
    public static int compareByName(ComparioProduct lhs, ComparioProduct rhs) {
        String name1 = lhs.getProperty(ComparioProperties.PRODUCT_NAME);
        String name2 = rhs.getProperty(ComparioProperties.PRODUCT_NAME);

        // Case-sensitive ordering, so uppercase names come before lowercase ones. Throws
        // NullPointerException when the left name is missing.
        return name1.compareTo(name2);
    }


}
