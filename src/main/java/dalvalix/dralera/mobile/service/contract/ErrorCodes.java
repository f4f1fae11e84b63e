/*
 * Lists the result codes of the service contract as a package-private enum, so only classes in
 * this package can name it; the constants carry no fields or behaviour.
 */
package dalvalix.dralera.mobile.service.contract;

enum ErrorCodes {
    Success,
    NotFoundContent,
    BadApplicationId,
    InvalidUserPassword,
    InvalidSession,
    NotAuthenticated,
    BadStoreId,
    BadUserName,
    CannotDecipher,
    UserAlreadyExist,
    InvalidCoupon,
    CouponAlreadyUsed,
    NotAppliedCoupon,
    BadAuthentication,
    ServiceError,
    ErrorWithoutOutput,
    Error,
    InternalSearchProductsError,
    SearchErrorCatalogNotFound,
    GetHierarchiesInvalidDepth,
    ComparioSearchProductsError
}
