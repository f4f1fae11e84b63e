/*
 * Declares user operations on request objects: authentication, creation, fetching and updating a
 * user, and password recovery.
 */
package dalvalix.dralera.mobile.service.contract.users;

public interface IUserService {
    SrvOutAuthenticate Authenticate(SrvInUserInfos request);

    SrvOutAuthenticate AuthenticateSecure(SrvInUserInfos request);

    /**
     * Creating a user returns the same response type as authentication.
     */
    SrvOutAuthenticate CreateUser(SrvInCreateUser request);

    SrvOutGetUser GetUser(SrvInUserInfos request);

    SrvOutGetUser PushUser(SrvInUserInfosUpdate request);

    SrvOutSendRecoverPassword SendRecoverPassword(SrvInUserInfos request);
}
