// Stand-in for the platform's user service that a filter builder uses for user compare types.
package kd.bos.servicehelper.user;

public class UserService {
}
