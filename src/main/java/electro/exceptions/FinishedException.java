package electro.exceptions;

//class for exceptions
public class FinishedException extends Exception {

}
