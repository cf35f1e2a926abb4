package GarleLin.Chat;

/**
 * Implemented by the platform side: the VoIP codebase's chat storage, handed in through
 * CGarleLin.Init.
 */
public interface IStorage
{
}
