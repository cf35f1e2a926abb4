package GarleLin.Charge;

/**
 * Implemented by the platform side: the VoIP codebase's handler for charge requests, handed in
 * through CGarleLin.Init.
 */
public interface ICharge
{
}
