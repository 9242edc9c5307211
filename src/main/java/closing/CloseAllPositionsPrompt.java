package closing;

public interface CloseAllPositionsPrompt {
}
