package GarleLin.WakeUp;

/**
 * Implemented by the platform side: the VoIP codebase's handler for device wake-ups.
 */
public interface IWakeUp
{
}
