/*
 * Parses JSON text into nested Map and List values with an explicit state machine. nextToken pulls
 * tokens from JsonLexer, and _state selects how the current token is handled. Two stacks track the
 * path: stack holds the state of each open level, and data holds the open containers plus any
 * pending key. New containers come from the optional JsonNode, or are a fresh JsonObject or
 * ResultList. parse returns the completed top-level value, which may also be a bare primitive.
 */
package app.json2;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import app.json.JsonObject;
import util.ResultList;

public class JsonParser {
	private JsonLexer _lexer;
	private JsonToken _currentToken;
	private int _state;
	private LinkedList _stack;

	/**
	 * The lexer starts without a reader; setReader, which parse calls first, must supply one
	 * before any token is read.
	 */
	public JsonParser() {
		_lexer = new JsonLexer(null);
		_currentToken = null;
		_state = 0;
	}

	private List getArrayOrEmpty(JsonNode node){
		if (node == null) return new ResultList();
		
		List r = node.getArray();
		return r == null ? new ResultList() : r;
	}
	
	private Map getObjectOrEmpty(JsonNode node){
		if (node == null) return new JsonObject();
		
		Map r = node.getObject();
		return r == null ? new JsonObject() : r;
	}
	
	
	private void nextToken() throws JsonParseException, IOException {
		_currentToken = _lexer.nextToken();
		if (_currentToken == null) {
			// A null from the lexer becomes type -1, the end-of-input token that ends the loop and
			// that state 1 waits for.
			_currentToken = new JsonToken(-1, null);
		}
	}

	/**
	 * Returns -1 for an empty stack, which the check after the switch reports as a parse error.
	 */
	private int peekState(LinkedList inputStack) {
		if (inputStack.size() == 0) {
			return -1;
		}
		return (Integer) inputStack.getFirst();
	}
	
	public int getPosition() {
		return _lexer.getPosition();
	}

	public Object parse(Reader reader, JsonNode node) throws IOException, JsonParseException {
		setReader(reader);

		LinkedList stack = new LinkedList();
		LinkedList data = new LinkedList();
		try {
			do {
				nextToken();

				// States are 0 start, 1 top-level value complete, 2 inside an object, 3 inside an
				// array and 4 after a key. They live in instance fields, so one parser runs one
				// parse at a time.
				switch (_state) {
				case 0:
					switch (_currentToken.type) {
					case 0: // Assuming top-level primitive value is not limited
							// to object or array.
						_state = 1;
						stack.addFirst(new Integer(_state));
						data.addFirst(_currentToken.value);
						break;
					case 1:
						_state = 2;
						stack.addFirst(new Integer(_state));
						data.addFirst(getObjectOrEmpty(node));
						break;
					case 3:
						_state = 3;
						stack.addFirst(new Integer(_state));
						data.addFirst(getArrayOrEmpty(node));
						break;
					default:
						_state = -1;
					}
					break;
				case 1:
					if (_currentToken.type != -1) {
						throw new JsonParseException(getPosition(),
								1,
								_currentToken);
					}
					return data.removeFirst();
				case 2:
					switch (_currentToken.type) {
					case 0: // STRING
						Object value = _currentToken.value;
						if (value instanceof String) {
							data.addFirst((String) value);
							_state = 4;
							stack.addFirst(new Integer(_state));
						} else {
							_state = -1;
						}
						break;
					case 2: // END_OBJECT
						// One entry on data means the outermost object is closing; for example,
						// after {"a":1} data holds just the map, so state 1 then waits for end of
						// input.
						if (data.size() <= 1) {
							_state = 1;
						} else {
							// Pops the finished container, already stored in its parent, and
							// resumes the parent's state from the stack.
							stack.removeFirst();
							data.removeFirst();
							_state = peekState(stack);
						}
						break;
					// Commas and colons are skipped without checking where they appear.
					case 5: // COMMA
						break;
					default:
						_state = -1;
					}
					break;
				case 3:
					switch (_currentToken.type) {
					case 0: // VALUE
						((List) data.getFirst()).add(_currentToken.value);
						break;
					case 1: // BEGIN_OBJECT
						Map m = getObjectOrEmpty(node);
						((List) data.getFirst()).add(m);
						
						_state = 2;
						stack.addFirst(new Integer(_state));
						data.addFirst(m);
						break;
					case 3: // BEGIN_ARRAY
						List l = getArrayOrEmpty(node);
						((List) data.getFirst()).add(l);
						
						_state = 3;
						stack.addFirst(new Integer(_state));
						data.addFirst(l);
						break;
					case 4: // END_ARRAY
						if (data.size() <= 1) {
							_state = 1;
						} else {
							stack.removeFirst();
							data.removeFirst();
							_state = peekState(stack);
						}
						break;
					case 5: // COMMA
						break;
					default:
						_state = -1;
						break;
					}
					break;
				case 4:
					switch (_currentToken.type) {
					case 0: // VALUE
						// data holds the pending key above its object, so the key is popped first
						// and the object below it receives the value before the state returns to
						// 2.
						String vKey = (String) data.removeFirst();
						((Map) data.getFirst()).put(vKey, _currentToken.value);
						stack.removeFirst();
						_state = peekState(stack);
						break;
					case 1: // BEGIN_OBJECT
						String oKey = (String) data.removeFirst();
						Map m = getObjectOrEmpty(node);
						
						((Map) data.getFirst()).put(oKey, m);
						// Drops the after-key state before pushing 2, so closing the nested object
						// resumes the parent object rather than state 4.
						stack.removeFirst();
						
						_state = 2;
						stack.addFirst(new Integer(_state));
						data.addFirst(m);
						break;
					case 3: // BEGIN_ARRAY
						String aKey = (String) data.removeFirst();
						List l = getArrayOrEmpty(node);
						
						((Map) data.getFirst()).put(aKey, l);
						stack.removeFirst();
						
						_state = 3;
						stack.addFirst(new Integer(_state));
						data.addFirst(l);
						break;
					case 6: // COLON
						break;
					default:
						_state = -1;
					}
					break;
				default: // STATE_INVALID
					throw new JsonParseException(getPosition(),
							1,
							_currentToken);
				}
				if (_state == -1) {
					throw new JsonParseException(getPosition(),
							1,
							_currentToken);
				}
			} while (_currentToken.type != -1);
		} catch (IOException ex) {
			throw ex;
		}
		throw new JsonParseException(getPosition(),
				1, _currentToken);
	}

	public Object parseString(String input) throws JsonParseException {
		return parseStringWith(input, null);
	}
	
	/**
	 * An IOException from reading is rethrown as a JsonParseException built from -1, 2 and the
	 * cause.
	 */
	public Object parseStringWith(String input, JsonNode node) throws JsonParseException {
		StringReader strReader = new StringReader(input);
		try {
			return parse(strReader, node);
		} catch (IOException ex) {
			throw new JsonParseException(-1, 2, ex);
		}
	}

	public void reset() {
		_currentToken = null;
		_state = 0;
		_stack = null;
	}

	public void setReader(Reader reader) {
		_lexer.setReader(reader);
		reset();
	}
}
