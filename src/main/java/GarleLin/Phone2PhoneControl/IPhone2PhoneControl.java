package GarleLin.Phone2PhoneControl;

/**
 * Implemented by the platform side: the VoIP codebase's handler for phone-to-phone call control,
 * handed in through CGarleLin.Init.
 */
public interface IPhone2PhoneControl
{
}
