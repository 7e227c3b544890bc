package electro.exceptions;

//class for exceptions
public class TimeIntervalsNumberMismatchException extends java.lang.Exception {

}
