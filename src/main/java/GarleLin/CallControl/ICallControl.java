package GarleLin.CallControl;

/**
 * Implemented by the platform side: the VoIP codebase's handler for its call control, handed in
 * through CGarleLin.Init.
 */
public interface ICallControl
{
}
