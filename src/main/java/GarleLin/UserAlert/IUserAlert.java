package GarleLin.UserAlert;

/**
 * Implemented by the platform side: the VoIP codebase's handler for alerts to the user, handed in
 * through CGarleLin.Init.
 */
public interface IUserAlert
{
}
