package GarleLin.Chat;

/**
 * Implemented by the platform side: the VoIP codebase's handler for chat, handed in through
 * CGarleLin.Init.
 */
public interface IChat
{
}
