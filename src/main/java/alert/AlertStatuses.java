package alert;

public class AlertStatuses {
}
