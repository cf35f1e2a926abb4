package GarleLin.Sms;

/**
 * Implemented by the platform side: the VoIP codebase's handler for SMS, handed in through
 * CGarleLin.Init.
 */
public interface ISms
{
}
