package GarleLin.P2P;

/**
 * Implemented by the platform side: the VoIP codebase's handler for phone-to-phone calls, handed
 * in through CGarleLin.Init.
 */
public interface IP2P
{
}
